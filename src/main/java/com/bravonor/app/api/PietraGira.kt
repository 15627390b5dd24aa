package com.bravonor.app.api

/** Pietra acchiappaspiriti nell'inventario. */
data class PietraGira(
    val vnum: Int = 0,
    val count: Int = 0,
    val nome: String? = null
)
