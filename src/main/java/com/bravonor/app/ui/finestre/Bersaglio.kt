package com.bravonor.app.ui.finestre

/** Bersaglio individuato: tipo, cella e dato. */
data class Bersaglio(
    val tipo: TipoBersaglio,
    val cella: Int = -1,
    val dato: Int = 0,
)
