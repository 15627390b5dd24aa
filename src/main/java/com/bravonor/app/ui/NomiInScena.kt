package com.bravonor.app.ui

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas

private const val MISURA = 30f               // dimensione testo
private const val MISURA_GILDA = 25f         // gilda leggermente più piccola del nome
private const val INTERLINEA = 30f           // distanza della gilda sopra al nome (in px)
private const val VERDE_LIVELLO = 0xFF98FF33.toInt()  // verde del livello
private const val COLORE_GILDA = 0xFFE0C070.toInt()   // colore dorato della gilda

// Disegna in UN solo Canvas nomi, livelli e gilde di tutte le etichette.
@Composable
fun NomiInScena(etichette: List<Etichetta>, modifier: Modifier = Modifier) {
    if (etichette.isEmpty()) return
    val tipoCarattere: Typeface = typefaceMetin()
    Canvas(modifier = modifier.fillMaxSize()) {
        val testo = Paint().apply {
            isAntiAlias = true
            textSize = MISURA
            typeface = tipoCarattere
        }
        val testoLivello = Paint(testo).apply { color = VERDE_LIVELLO }
        val testoGilda = Paint(testo).apply {
            textSize = MISURA_GILDA
            color = COLORE_GILDA
            textAlign = Paint.Align.CENTER   // sopra al nome, centrata sul personaggio
        }

        // Contorno nero a spessore costante (5px) attorno ai glifi.
        fun bordoDi(src: Paint) = Paint(src).apply {
            style = Paint.Style.STROKE
            strokeWidth = 5f
            color = Color.BLACK
        }
        // contorni: st* = nome e livello, sg* = gilda
        val stBordo = bordoDi(testo)
        // Copied from testoGilda so the outline keeps the smaller size and centred alignment of
        // the guild text.
        val sgBordo = bordoDi(testoGilda)
        val nc = drawContext.canvas.nativeCanvas

        for (et in etichette) {
            // off-screen veloce
            if (et.x < 0f || et.x > size.width || et.y < 0f || et.y > size.height) continue
            // Gap of two spaces between level and name; zero when there is no level.
            val wSpazio = if (et.livello.isEmpty()) 0f else testo.measureText("  ")
            val wLiv = if (et.livello.isEmpty()) 0f else testoLivello.measureText(et.livello)
            val wNome = testo.measureText(et.nome)
            val totale = wLiv + wSpazio + wNome
            // Left-aligned start that centres the whole line on x: with level 20, gap 10, name 70,
            // totale is 100 and drawing starts at x - 50.
            val xInizio = et.x - totale / 2f
            // gilda sopra al nome (fuori dal contorno)
            if (et.gilda.isNotEmpty()) {
                nc.drawText(et.gilda, et.x, et.y - INTERLINEA, sgBordo)
                nc.drawText(et.gilda, et.x, et.y - INTERLINEA, testoGilda)
            }
            // livello in verde, prima del nome
            if (et.livello.isNotEmpty()) {
                nc.drawText(et.livello, xInizio, et.y, stBordo)
                nc.drawText(et.livello, xInizio, et.y, testoLivello)
            }
            // nome nel colore dell'etichetta
            val xNome = xInizio + wLiv + wSpazio
            // Outline first, then fill on top, so the black stroke only shows around the glyph
            // edges.
            nc.drawText(et.nome, xNome, et.y, stBordo)
            // Set per label just before the fill; the outline Paints were copied earlier, so they
            // stay black.
            testo.color = et.colore
            nc.drawText(et.nome, xNome, et.y, testo)
        }
    }
}

// Colore del nome in base al karma; bianco se non va mostrato o se neutro.
fun coloreKarma(karma: Int, mostra: Boolean): Int {
    if (!mostra) return Color.WHITE
    // Thresholds are tested from highest down, so each branch covers only its own range; 0 to 999
    // stays white.
    return when {
        karma >= 12000 -> 0xFF00CCFF.toInt()
        karma >= 8000 -> 0xFF0090FF.toInt()
        karma >= 4000 -> 0xFF5C6EFF.toInt()
        karma >= 1000 -> 0xFF9B9BFF.toInt()
        karma < 0 -> when {
            karma > -4000 -> 0xFFCF7500.toInt()
            karma > -8000 -> 0xFFEB5300.toInt()
            karma > -12000 -> 0xFFE30000.toInt()
            else -> 0xFFFF0000.toInt()
        }
        else -> Color.WHITE
    }
}
