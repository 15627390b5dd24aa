package com.bravonor.app.api

/** Stat principali del personaggio: VIT, INT, FOR, DES. */
data class Statistiche(
    val vitalita: Int,
    val intelligenza: Int,
    val forza: Int,
    val destrezza: Int
)
