package com.bravonor.app.api

/** Posizione del personaggio sulla mappa. */
data class Posizione(
    val x: Int,
    val y: Int,
)
