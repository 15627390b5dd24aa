package com.bravonor.game.world

/**
 * Una riga di chat pronta per l'UI.
 */
data class ChatMessage(
    /** tipo di chat. */
    val type: Int,
    val vid: Int,
    /** impero del mittente. */
    val empire: Int,
    val mittente: String,
    /** testo del messaggio. */
    val testo: String,
)
