/*
 * Shared fixed colours held in a singleton object; each value has 0xFF alpha, so all are fully
 * opaque.
 */
package com.bravonor.app.ui

import androidx.compose.ui.graphics.Color

// Palette di colori condivisa.

internal object Colori {
    val io = Color(0xFF6EC6FF)
    val giocatore = Color(0xFFB0BEC5)
    val mostro = Color(0xFFEF5350)
    val png = Color(0xFFFFCA28)
    val vita = Color(0xFFE53935)
    val mana = Color(0xFF3949AB)
    val bersaglio = Color(0xFFFFFFFF)
    val oggetto = Color(0xFF9CCC65)
}
