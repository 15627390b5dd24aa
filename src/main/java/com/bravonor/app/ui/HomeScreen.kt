/*
 * Renders the signed-in account's home view from a WhoAmI snapshot: a top bar with the login, the
 * coin count and refresh and logout buttons, an optional error line, then one scrolling list
 * grouped by server section. Each section adds a header, one clickable card per character, a
 * status message when it has no characters, and a trailing spacer. HomeScreen holds no state of
 * its own: it only reads the data passed in and reports taps through its three callbacks, so
 * reloading data or opening a character sheet is left to the caller.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravonor.app.api.Personaggio
import com.bravonor.app.api.SezioneServer
import com.bravonor.app.api.WhoAmI

@Composable
fun HomeScreen(dati: WhoAmI, errore: String?, onApriScheda: (String, Int) -> Unit, onAggiorna: () -> Unit, onLogout: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        // barra superiore
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives this column all leftover width, so the two buttons stay pinned at the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(dati.account.login, color = OroPrime, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("${dati.account.coins} coins", color = Pergamena.copy(alpha = .6f), fontSize = 13.sp)
            }
            TextButton(onClick = onAggiorna) { Text("Aggiorna") }
            TextButton(onClick = onLogout) { Text("Esci") }
        }

        // A null error hides the line entirely; a non-null message takes a row above the list.
        if (errore != null) {
            Text(errore, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp))
        }

        // Items from every server share one key space in the LazyColumn, which rejects duplicate
        // keys. The hdr-, vuoto- and sp- prefixes keep them apart, so server ids must be unique
        // and character ids unique within a server.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            dati.server.forEach { srv ->
                item(key = "hdr-${srv.id}") { IntestazioneServer(srv) }
                // Keys pair the server id with the character id, e.g. server "x" and character 7
                // give "x-7".
                items(srv.personaggi.size, key = { "${srv.id}-${srv.personaggi[it].id}" }) { indice ->
                    val pg = srv.personaggi[indice]
                    // The callback gets pg.server, the server stored on the character itself, not
                    // srv.id.
                    SchedaPersonaggio(pg) { onApriScheda(pg.server, pg.id) }
                }
                // A server with zero characters therefore emits three items: header, message and
                // spacer.
                if (srv.personaggi.isEmpty()) {
                    item(key = "vuoto-${srv.id}") { MessaggioSezione(srv) }
                }
                item(key = "sp-${srv.id}") { Spacer(Modifier.height(8.dp)) }
            }
        }
    }
}

@Composable
private fun IntestazioneServer(server: SezioneServer) {
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            server.nome.uppercase(),
            color = OroPrime, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.size(10.dp))
        // Read into a local so the null check below smart-casts it to String for the Text.
        val imperoNome = server.imperoNome
        if (imperoNome != null) {
            // The badge background and its text use the same empire color, the background at 22%
            // alpha.
            Box(
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(coloreImpero(server.impero).copy(alpha = .22f))
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            ) {
                Text(
                    imperoNome, color = coloreImpero(server.impero),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // A weighted spacer pushes the character count to the far right of the header row.
        Spacer(Modifier.weight(1f))
        // The count is hidden for empty sections, where MessaggioSezione shows the reason instead.
        if (server.personaggi.isNotEmpty()) {
            Text(
                "${server.personaggi.size} pg",
                color = Pergamena.copy(alpha = .4f), fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun MessaggioSezione(server: SezioneServer) {
    // Any stato other than the two listed values falls through to "Nessun personaggio".
    val testo = when (server.stato) {
        "offline" -> "Server non raggiungibile"
        "senza_account" -> "Nessun account su questo server"
        else -> "Nessun personaggio"
    }
    Text(
        testo,
        color = Pergamena.copy(alpha = .35f), fontSize = 13.sp,
        modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 4.dp),
    )
}

@Composable
private fun SchedaPersonaggio(pg: Personaggio, apri: () -> Unit) {
    // Card's onClick makes the whole card a tap target that calls apri.
    Card(
        onClick = apri,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = LegnoScuro),
    ) {
        // The row holds the level medallion, a name and class column that takes the spare width,
        // and a 10dp status dot. A null online value paints the dot LegnoMedio, the medallion's
        // color, instead of green or grey.
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // medaglione livello
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(LegnoMedio),
                contentAlignment = Alignment.Center,
            ) {
                Text("${pg.livello}", color = OroChiaro, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.size(14.dp))
            Column(Modifier.weight(1f)) {
                Text(pg.nome, color = Pergamena, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // A null map shows as "?" after the class and the separator.
                Text("${pg.classe} · ${pg.mappa ?: "?"}", color = Pergamena.copy(alpha = .55f), fontSize = 13.sp)
            }
            // indicatore online
            Box(
                Modifier.size(10.dp).clip(CircleShape).background(
                    when (pg.online) { true -> VerdeOnline; false -> GrigioOffline; null -> LegnoMedio }
                )
            )
        }
    }
}

/**
 * Empire numbers 1 to 3 get their own colors. Null or any other number, e.g. 4, falls back to
 * GrigioOffline, the grey also used for offline dots.
 */
private fun coloreImpero(impero: Int?): Color = when (impero) {
    1 -> ImperoShinsoo; 2 -> ImperoChunjo; 3 -> ImperoJinno; else -> GrigioOffline
}
