package com.bravonor.app.ui.finestre

import androidx.compose.runtime.Composer
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.game.world.MagazzinoView

/**
 * Keeps every argument so the call can be rerun later with a new Composer. invoke throws
 * ClassCastException unless p1 is a Composer and p2 an Int.
 */
class AggiornamentoFinestraMagazzino(
    val magazzino: MagazzinoView,
    val itemPronto: ManifestItem,
    val onPreleva: (Any?) -> Any?,
    val onChiudi: () -> Any?,
    val onDepositaYang: (Any?) -> Any?,
    val onCambiaPassword: (Any?, Any?) -> Any?,
    val yangBorsa: Long,
    val onPrelevaYang: (Any?) -> Any?,
    val onDeposita: (Any?) -> Any?,
    val changed: Int,
    val default: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? =
        aggiornaFinestraMagazzino(magazzino, itemPronto, onPreleva, onChiudi, onDepositaYang, onCambiaPassword, yangBorsa, onPrelevaYang, onDeposita, changed, default, p1 as Composer, p2 as Int)
}
