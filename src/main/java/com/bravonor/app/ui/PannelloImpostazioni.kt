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
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravonor.app.game.Impostazioni
import kotlin.math.roundToInt

/**
 * Pannello in sovrapposizione per regolare l'aspetto del gioco.
 *
 * @param imp Le impostazioni in corso di modifica.
 * @param onChiudi Chiamato quando il pannello va chiuso.
 * @param onEsciDalGioco Chiamato quando l'utente vuole uscire dal gioco.
 */
@Composable
fun PannelloImpostazioni(
    imp: Impostazioni,
    onChiudi: () -> Unit,
    onEsciDalGioco: () -> Unit,
) {
    // The 55% black backdrop covers the whole screen and dims the game behind the panel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            // un tocco fuori dal pannello lo chiude
            .clickable(onClick = onChiudi),
        contentAlignment = Alignment.Center,
    ) {
        // Clip comes before background so the fill follows the rounded corners, and padding comes
        // after background so the inner margin is filled too. systemBarsPadding keeps the fixed
        // 320 dp panel clear of the system bars. The disabled clickable, before the padding, takes
        // every tap inside the panel, margin included, so only taps outside reach the backdrop.
        Column(
            modifier = Modifier
                .systemBarsPadding()
                .width(320.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1E1712))
                .clickable(enabled = false) {}
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(text = "Impostazioni", fontSize = 18.sp, color = Color(0xFFE0C070))

            // Each toggle writes the new value straight into imp; this panel keeps no copy of its
            // own.
            Interruttore("Attacca al tocco sul mostro", imp.attaccoSuSelezione) {
                imp.attaccoSuSelezione = it
            }
            Interruttore("Nomi sopra la testa", imp.nomi) { imp.nomi = it }
            Interruttore("Colore del karma", imp.karma) { imp.karma = it }
            Interruttore("Brillii del refine", imp.scintille) { imp.scintille = it }
            Interruttore("Edifici", imp.edifici) { imp.edifici = it }
            Interruttore("Alberi", imp.alberi) { imp.alberi = it }
            Interruttore("Ombre", imp.ombre) { imp.ombre = it }
            Interruttore("Polvere dei passi", imp.polvere) { imp.polvere = it }
            Interruttore("Foschia in lontananza", imp.nebbia) { imp.nebbia = it }
            Interruttore("Numeri di servizio", imp.diagnostica) { imp.diagnostica = it }

            CursoreScala(imp.scalaFinestre) { imp.scalaFinestre = it }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // This only calls onEsciDalGioco; the panel does not close itself here.
                TextButton(onClick = onEsciDalGioco) {
                    Text("Abbandona la partita")
                }
                TextButton(onClick = onChiudi) { Text("Chiudi") }
            }
        }
    }
}

/** Riga "etichetta + interruttore" usata per ogni opzione del pannello. */
@Composable
private fun Interruttore(
    etichetta: String,
    attivo: Boolean,
    onCambio: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = etichetta, color = Color(0xFFEDE0C8), fontSize = 14.sp)
        // The switch shows only attivo; a tap just calls onCambio, so it flips only once the
        // caller's value changes.
        Switch(checked = attivo, onCheckedChange = onCambio)
    }
}

/** Cursore che regola la dimensione delle finestre. */
@Composable
private fun CursoreScala(scala: Float, onScalaChange: (Float) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "Dimensione delle finestre",
                color = Color(0xFFEDE0C8),
                fontSize = 14.sp,
            )
            // The scale is shown as a whole percentage: 0.45 shows "45%", and 0.733 rounds to
            // "73%".
            Text(
                text = "${(scala * 100f).roundToInt()}%",
                color = Color(0xFFE0C070),
                fontSize = 14.sp,
            )
        }
        // No steps are set, so any value from 0.45 to 1 is possible, and onScalaChange fires on
        // every drag move, not only on release.
        Slider(
            value = scala,
            onValueChange = onScalaChange,
            valueRange = 0.45f..1f,
        )
    }
}
