/*
 * Builds the character sheet screen for one Scheda as a single scrolling column. It shows a
 * header, a 3D viewer and three action buttons, then four titled cards of values. Navigation is
 * not handled here: each button only calls the lambda the caller passed in. The only local state
 * is the fallback model name that the viewer reports back, and it changes the caption under the
 * viewer. Sezione, RigaValore and RigaCoppia give every card the same layout, while formattaNumero
 * and formattaOre turn raw counts into display strings.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravonor.app.api.Scheda
import com.bravonor.app.util.tempoFa
import java.util.Locale

/**
 * Il pannello personaggio: ritratto in alto, poi le sezioni
 * Statistiche / Ricchezze / Progressione / Diario.
 */
@Composable
fun SchedaScreen(
    scheda: Scheda,
    onIndietro: () -> Unit,
    onInventario: () -> Unit,
    onGioca: () -> Unit,
    onAltro: () -> Unit = {}
) {
    // The scroll modifier comes before the horizontal padding, so the whole sheet, including the
    // fixed-height viewer, scrolls as one block inside the status-bar inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onIndietro) { Text("← Indietro") }
        }

        Text(
            text = scheda.nome,
            color = OroPrime,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        // listOfNotNull drops every null entry before joining, so a missing piece leaves no empty
        // separator. For example, with livello 30, online null and the other two present, the line
        // reads "Lv 30 · classe · server" with no trailing dot.
        Text(
            text = listOfNotNull(
                "Lv ${scheda.livello}",
                scheda.classe,
                scheda.serverNome,
                when (scheda.online) { true -> "online ora"; false -> "offline"; null -> null }
            ).joinToString(" · "),
            color = Pergamena.copy(alpha = 0.6f),
            fontSize = 14.sp
        )

        Spacer(Modifier.height(16.dp))
        // Se il modello specifico non viene trovato, sotto compare il nome del modello
        // generico caricato al suo posto.
        var modelloRipiego by remember(scheda.id) { mutableStateOf<String?>(null) }
        // onModelloCambiato feeds modelloRipiego, which is keyed on scheda.id, so a fallback notice
        // from one character is cleared when another character is shown.
        VisualizzatorePg(
            render3d = scheda.render3d,
            classe = scheda.classe,
            aspetto = scheda.aspetto,
            modifier = Modifier
                .fillMaxWidth()
                .height(380.dp)
                .clip(RoundedCornerShape(12.dp)),
            onModelloCambiato = { modelloRipiego = it }
        )
        // Only when the viewer has reported a fallback does the caption name that model, at 0.75
        // alpha so it stands out. Otherwise it shows the gesture hint, dimmed to 0.4.
        Text(
            text = modelloRipiego?.let { "modello generico — $it" }
                ?: "trascina per ruotare · pizzica per lo zoom",
            color = Pergamena.copy(alpha = if (modelloRipiego != null) 0.75f else 0.4f),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp, bottom = 4.dp)
        )

        Spacer(Modifier.height(16.dp))
        // Both filled buttons use identical shape and colours, so they differ only in their label
        // and callback.
        Button(
            onClick = onInventario,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = OroPrime, contentColor = NotteFonda)
        ) { Text("Apri inventario") }
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = onGioca,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = OroPrime, contentColor = NotteFonda)
        ) { Text("Entra in gioco") }

        Spacer(Modifier.height(10.dp))
        // onAltro defaults to an empty lambda, so if the caller leaves it out this button is still
        // drawn but a tap does nothing.
        OutlinedButton(
            onClick = onAltro,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = OroPrime),
            border = BorderStroke(1.dp, OroPrime.copy(alpha = 0.6f))
        ) { Text("Guide, offerte, mecenati e guida app") }

        Spacer(Modifier.height(20.dp))
        Sezione("STATISTICHE") {
            // RigaCoppia accepts only Int values, so each pair passed here, including hp and mp,
            // must be an Int.
            RigaCoppia("Vitalità", scheda.statistiche.vitalita, "Intelligenza", scheda.statistiche.intelligenza)
            RigaCoppia("Forza", scheda.statistiche.forza, "Destrezza", scheda.statistiche.destrezza)
            RigaCoppia("HP", scheda.hp, "MP", scheda.mp)
        }
        Sezione("RICCHEZZE") {
            RigaValore("Yang", formattaNumero(scheda.yang))
            // Karma is widened with toLong because formattaNumero takes only a Long.
            RigaValore("Karma", formattaNumero(scheda.karma.toLong()))
        }
        Sezione("PROGRESSIONE") {
            RigaValore("Esperienza", formattaNumero(scheda.exp))
            // A null dottrina is shown as "non scelta" rather than as an empty value.
            RigaValore("Dottrina", scheda.dottrina ?: "non scelta")
            RigaValore("Punti stat da spendere", scheda.puntiStat.toString())
            RigaValore("Punti skill da spendere", scheda.puntiSkill.toString())
            RigaValore("Cavallo", "Lv ${scheda.cavallo.livello} (HP ${scheda.cavallo.hp})")
        }
        Sezione("DIARIO") {
            RigaValore("Tempo di gioco", formattaOre(scheda.tempoDiGiocoMin))
            // A null map name is shown as "?", but both coordinates are always printed, e.g. "? ·
            // 120 · 45".
            RigaValore("Dove", "${scheda.mappa ?: "?"} · ${scheda.posizione.x} · ${scheda.posizione.y}")
            // When tempoFa returns null, the row shows a dash instead of leaving the value blank.
            RigaValore("Ultimo accesso", tempoFa(scheda.ultimoAccesso) ?: "—")
        }

        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Sezione(titolo: String, contenuto: @Composable () -> Unit) {
    // The section title sits above the card, not inside it. The card's 18dp bottom padding is what
    // separates one section from the next.
    Text(
        text = titolo,
        color = Pergamena.copy(alpha = 0.5f),
        fontSize = 12.sp,
        letterSpacing = 2.sp,
        modifier = Modifier.padding(bottom = 6.dp)
    )
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 18.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LegnoScuro)
    ) {
        // spacedBy puts 10dp between the rows that contenuto emits, with no gap after the last
        // one.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            contenuto()
        }
    }
}

@Composable
private fun RigaValore(etichetta: String, valore: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) lets the label take all the width the value does not need, which pushes the
        // value against the right edge. Top alignment keeps a wrapped label level with the top of
        // its value.
        Text(
            text = etichetta,
            color = Pergamena.copy(alpha = 0.65f),
            fontSize = 15.sp,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = valore,
            color = OroChiaro,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** Due statistiche sulla stessa riga. */
@Composable
private fun RigaCoppia(etichetta1: String, valore1: Int, etichetta2: String, valore2: Int) {
    // Each half gets an equal weight, so the second pair always starts at the midpoint whatever
    // the width of the first. The two spaces after each label separate it from its number.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Row(modifier = Modifier.weight(1f)) {
            Text("$etichetta1  ", color = Pergamena.copy(alpha = 0.65f), fontSize = 15.sp)
            Text(valore1.toString(), color = OroChiaro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(modifier = Modifier.weight(1f)) {
            Text("$etichetta2  ", color = Pergamena.copy(alpha = 0.65f), fontSize = 15.sp)
            Text(valore2.toString(), color = OroChiaro, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Formato italiano con punti (1.234.567). */
private fun formattaNumero(n: Long): String =
    String.format(Locale.ITALY, "%,d", n)

/** Minuti → ore e minuti. */
private fun formattaOre(minuti: Long): String {
    // Integer division gives whole hours, and the remainder gives leftover minutes. For example,
    // 135 becomes "2h 15m" and 45 becomes "45m".
    val h = minuti / 60
    val m = minuti % 60
    return buildString {
        // The hours part is added only when there is at least one full hour, so 0 minutes prints
        // just "0m".
        if (h > 0) append("${h}h ")
        append("${m}m")
    }
}
