package com.bravonor.game.net

/** La versione del client dichiarata in CLIENT_VERSION2. */
class ClientVersion(val filename: String = "bravonor", val timestamp: String = "1.0")

/** Un personaggio della lista del game server; [index] e' lo slot. */
class CharacterSlot(
    val index: Int, val id: Int, val name: String, val level: Int,
    val x: Int, val y: Int, val ip: String, val port: Int,
)

/** Esito di [GameSession.enterGame]: il mio vid, la mia posizione e la lista dei personaggi. */
class InGame(val vid: Int, val x: Float, val y: Float, val slots: List<CharacterSlot>)
