package com.bravonor.app.ui.finestre

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.bravonor.app.game3d.ManifestItem
import com.bravonor.game.world.RefineView

internal class FinestraFabbroKtFinestraFabbro6(
    val altezza: Int,
    val onAnnulla: () -> Unit,
    val vnumOrigine: Int,
    val catalogo: ManifestItem?,
    val refine: RefineView,
    val yang: Long,
    val onPotenzia: (Int, Int) -> Unit,
    val chiede: MutableState<Boolean>,
    val dettaglio: MutableState<Int?>,
    val posseduti: (Int) -> Int
) {
    @Composable
    operator fun invoke() {
        // Width 250 matches the 250-wide text rows in the box. The same altezza is passed to the
        // box so its bottom rows line up with the window's height.
        FinestraClient("Miglioramenti", 250, altezza, onAnnulla, 12, 60) {
            FinestraFabbroKtFinestraFabbro6Box(
                vnumOrigine, catalogo, refine, altezza, yang, onPotenzia, chiede, onAnnulla, dettaglio, posseduti
            )(this)
        }
    }
}
