package com.bravonor.app.ui.finestre

import androidx.compose.runtime.Composer
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.game.world.RefineView

/**
 * Captures the window's arguments so the same call can be repeated later with a composer and
 * flags; the forwarding order must match the target's parameter list exactly.
 */
class FinestraFabbroKtExternalSyntheticLambda12(
    val refine: RefineView,
    val catalogo: ManifestItem?,
    val yang: Long,
    val onPotenzia: (Int, Int) -> Unit,
    val onAnnulla: () -> Unit,
    val vnumOrigine: Int,
    val posseduti: (Int) -> Int,
    val esito: EsitoRefine?,
    val onChiudiEsito: () -> Unit,
    val changedFlags: Int,
    val defaultFlags: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        FinestraFabbroKt.`$r8$lambda$OnMwVk6yUE1yC6DTEsv_4PeuTCs`(
            refine, catalogo, yang, onPotenzia, onAnnulla, vnumOrigine, posseduti, esito, onChiudiEsito,
            changedFlags, defaultFlags, composer, flags
        )
    }
}
