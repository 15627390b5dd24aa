package com.bravonor.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Colori dello sfondo.
 */
internal object Sfondo {
    val terra = Color(0xFF1B2A1F)

    /**
     * White at alpha 0x14 (about 8%) here and 0x2A (about 16%) below, drawn over terra.
     */
    val griglia = Color(0x14FFFFFF)       // linee sottili, appena visibili
    val grigliaForte = Color(0x2AFFFFFF)  // un filo più marcate

    val muro = Color(0xFF0E1512)
}
