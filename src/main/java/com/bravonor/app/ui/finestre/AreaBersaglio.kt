package com.bravonor.app.ui.finestre

import androidx.compose.ui.geometry.Rect

/** Area cliccabile registrata per un bersaglio. */
data class AreaBersaglio(
    val tipo: TipoBersaglio,
    val cella: Int,
    val dato: Int,
    val rect: Rect,
)
