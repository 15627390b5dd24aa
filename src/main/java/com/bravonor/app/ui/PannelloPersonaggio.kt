/*
 * Draws a modal character-stats card over a dimmed backdrop, built from the live game state and an
 * optional sheet. The header and the HP/SP rows always come from the game state. The other values
 * appear only when a sheet is present. Each label/value pair goes through the private row helper.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bravonor.app.api.Scheda
import com.bravonor.app.game.StatoGioco

/**
 * Popup con le statistiche del pg. HP e SP arrivano sempre dallo stato di gioco;
 * le altre solo se c'e' una scheda.
 */
@Composable
fun PannelloPersonaggio(stato: StatoGioco, scheda: Scheda?, onChiudi: () -> Unit) {
    // The backdrop fills the whole screen at 55% black, and tapping it closes the panel through
    // onChiudi.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))
        .clickable(onClick = onChiudi), contentAlignment = Alignment.Center) {
        // The card is 320dp wide and centred. systemBarsPadding keeps it clear of the status and
        // navigation bars.
        Column(
            modifier = Modifier.systemBarsPadding().width(320.dp).clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1E1712)).clickable(enabled = false) { }.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start
        ) {
            // The name falls back to the sheet's name when stato.nomePg is empty, and to an empty
            // string when there is no sheet. For example, an empty nomePg with sheet name "Eroe"
            // at level 12 gives "Eroe  lv12".
            Text(
                text = "${stato.nomePg.ifEmpty { scheda?.nome ?: "" }}  lv${stato.livello}",
                style = stileMetin(14, Color(0xFFE0C070), FontWeight.Bold)
            )
            scheda?.let { Text(text = it.classe, style = stileMetin(12, Color(0xFFA89878))) }
            // Current and maximum values are joined as "current / max", e.g. hp 80 and hpMax 120
            // show "80 / 120".
            Voce("Vita", "${stato.hp} / ${stato.hpMax}")
            Voce("Mana", "${stato.sp} / ${stato.spMax}")

            if (scheda != null) {
                // formattaYang reverses the digits, splits them into threes, joins them with dots and
                // reverses again, e.g. 1234567 -> "7654321" -> "765.432.1" -> "1.234.567".
                Voce("Yang", formattaYang(scheda.yang))
                Voce("Esperienza", scheda.exp.toString())
                Voce("Karma", scheda.karma.toString())
                Voce("Vitalita'", scheda.statistiche.vitalita.toString())
                Voce("Intelligenza", scheda.statistiche.intelligenza.toString())
                Voce("Forza", scheda.statistiche.forza.toString())
                Voce("Destrezza", scheda.statistiche.destrezza.toString())
                // This row appears only when the unspent points are above zero.
                if (scheda.puntiStat > 0) Voce("Punti da spendere", scheda.puntiStat.toString())
                // The doctrine row is omitted when dottrina is null.
                scheda.dottrina?.let { Voce("Dottrina", it) }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.End
            ) {
                // The button calls the same onChiudi as a tap on the backdrop.
                TextButton(onClick = onChiudi) {
                    Text(text = "Chiudi")
                }
            }
        }
    }
}

/**
 * Lays out one stat row with the dim label on the left and the brighter value pushed to the right
 * edge.
 */
@Composable
private fun Voce(nome: String, valore: String) {
    // Top alignment keeps the label level with the first line of the value if the value wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top
    ) {
        Text(text = nome, style = stileMetin(12, Color(0xFFA89878)))
        Text(text = valore, style = stileMetin(12, Color(0xFFEDE0C8)))
    }
}

/** 1234567 -> "1.234.567". */
private fun formattaYang(v: Long): String = v.toString().reversed().chunked(3).joinToString(".").reversed()
