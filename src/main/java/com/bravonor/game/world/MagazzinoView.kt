package com.bravonor.game.world

/** Snapshot immutabile del magazzino per l'UI. */
data class MagazzinoView(
    val aperto: Boolean = false,
    val chiedePin: Boolean = false,
    val pinRifiutato: Boolean = false,
    /** Caselle occupate. */
    val slot: List<SlotGioco> = emptyList(),
    val yang: Long = 0L,
    /** Capienza attuale. */
    val caselle: Int = 0,
    val versione: Int = 0,
)
