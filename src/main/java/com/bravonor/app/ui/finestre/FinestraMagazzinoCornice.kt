package com.bravonor.app.ui.finestre

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.game.world.MagazzinoView
import com.bravonor.game.world.SlotGioco

/** Cornice trascinabile della finestra Magazzino con il suo contenuto. */
private class FinestraMagazzinoCornice(
    val altezza: Int,
    val onChiudi: () -> Unit,
    val trascina: StatoTrascinamento,
    val paginaViva: Int,
    val perPos: Map<Int, SlotGioco>,
    val catalogo: ManifestItem?,
    val onPreleva: (Int) -> Unit,
    val conDenaro: Boolean,
    val magazzino: MagazzinoView,
    val pagine: Int,
    val dettaglio: MutableState<SlotGioco?>,
    val denaroAperto: MutableState<Boolean>,
    val pagina: MutableIntState,
    val cambioAperto: MutableState<Boolean>,
) {
    /**
     * As a composable operator, an instance is called like a function from composition.
     */
    @Composable
    operator fun invoke() {
        FinestraClient("Magazzino", 176, altezza, onChiudi, 8, 40) {
            // The content gets the same altezza and onChiudi as the frame, so its layout and close
            // action match the outer window.
            FinestraMagazzinoBody(
                trascina, paginaViva, perPos, catalogo, onPreleva, conDenaro,
                magazzino, pagine, altezza, onChiudi, dettaglio, denaroAperto, pagina, cambioAperto,
            )(this)
        }
    }
}
