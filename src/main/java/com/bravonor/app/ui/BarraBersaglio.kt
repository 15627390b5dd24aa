/*
 * Draws a fixed-width inspector for the current target, reading every value straight from
 * StatoGioco on each recomposition. A thin frame sits behind a column holding the level and name
 * line and, for non-NPC targets with a known percentage, a thin red HP bar. Nothing is drawn when
 * the target id is 0 or the name is empty.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.bravonor.app.game.StatoGioco
import com.bravonor.app.ui.finestre.CorniceThinBoard

/**
 * Inspector del bersaglio: cornice thin + livello e nome + gauge HP sottile (rosso).
 * Larghezza fissa LARGHEZZA. Mostrato quando c'è un target.
 */
@Composable
fun BarraBersaglio(stato: StatoGioco, modifier: Modifier = Modifier) {
    // Returning before any layout means the composable emits nothing at all, so it takes no space.
    if (stato.bersaglio == 0 || stato.bersaglioNome.isEmpty()) return
    Box(modifier.width(LARGHEZZA), contentAlignment = Alignment.TopStart) {
        // matchParentSize sizes the frame to the Box after the column is measured, so the frame
        // never sets the height itself.
        CorniceThinBoard(modifier = Modifier.matchParentSize())
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With level 12 and name "X" the line reads "Lv.12  X"; a level of 0 or less shows the
            // bare name.
            val testa = if (stato.bersaglioLivello > 0) "Lv.${stato.bersaglioLivello}  ${stato.bersaglioNome}" else stato.bersaglioNome
            Text(testa, style = stileMetin(12, OroChiaro, FontWeight.Bold, TextAlign.Center), modifier = Modifier.fillMaxWidth())
            // Gauge HP solo per target non NPC con percentuale nota.
            if (!stato.bersaglioNpc && stato.bersaglioHpPct >= 0) GaugeHp(stato.bersaglioHpPct)
        }
    }
}

private val LARGHEZZA = 190.dp
private val ROSSO_VITA = Color(0xFFC62828)

@Composable
private fun GaugeHp(pct: Int) {
    // Out-of-range values are clamped first, so 150 fills the bar fully and 37 gives 0.37.
    val frac = (pct.coerceIn(0, 100)) / 100f
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 2.dp)
            .height(7.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(Color(0x66000000)),
    ) {
        // The red fill takes frac of the dark track's width, so 0 percent leaves only the track
        // visible.
        Box(
            Modifier
                .fillMaxWidth(frac)
                .height(7.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(ROSSO_VITA),
        )
    }
}
