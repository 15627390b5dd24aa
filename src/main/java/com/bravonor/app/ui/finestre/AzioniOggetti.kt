/*
 * Bundles the callbacks for item actions into one value, so a caller supplies only the handlers it
 * needs.
 */
package com.bravonor.app.ui.finestre

/**
 * Every callback defaults to a lambda that does nothing, so an action left unset is ignored rather
 * than failing.
 */
data class AzioniOggetti(
    val onSposta: (OrigineItem, Int, Int) -> Unit = { _, _, _ -> },
    val onEquipaggia: (Int) -> Unit = {},
    val onButtaATerra: (Int, Int) -> Unit = { _, _ -> },
    val onDeposita: (Int, Int) -> Unit = { _, _ -> },
    val onPreleva: (Int, Int) -> Unit = { _, _ -> },
    val onSpostaInMagazzino: (Int, Int) -> Unit = { _, _ -> },
    val onAggiungiACommercio: (Int) -> Unit = {},
    val onTogliDaCommercio: (Int) -> Unit = {},
    val onAvviaCommercio: (Int, Int) -> Unit = { _, _ -> },
    val onPotenzia: (Int, Int) -> Unit = { _, _ -> },
)
