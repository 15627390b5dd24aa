package com.bravonor.game.world

/**
 * La Quest_Dlg corrente, pronta da disegnare.
 */
data class QuestView(
    val skin: Int,
    val testo: String,
    /** Le scelte da mostrare. */
    val scelte: List<String>,
    /** Se mostrare il tasto di chiusura. */
    val tastoChiusura: Boolean,
    val versione: Int,
)
