package com.bravonor.app.ui.finestre

import androidx.compose.runtime.Composer

import com.bravonor.app.game3d.ManifestItem
import com.bravonor.game.world.CommercioView
import com.bravonor.game.world.SlotCommercio

/**
 * Captures the trade window's arguments so the render call can run again with any Composer; p2 is
 * passed through alongside the captured changed value.
 */
class FinestraCommercioLambda(
    private val view: CommercioView,
    private val item: ManifestItem,
    private val yang: Long,
    private val onAnnulla: () -> Unit,
    private val onAccetta: () -> Unit,
    private val onSelezioneSuo: (SlotCommercio) -> Unit,
    private val onSelezioneMio: (SlotCommercio) -> Unit,
    private val onMessaggio: (String) -> Unit,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        finestraCommercioRender(view, item, yang, onAnnulla, onAccetta, onSelezioneSuo, onSelezioneMio, onMessaggio, changed, p1, p2)
    }
}
