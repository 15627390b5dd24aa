/*
 * Builds an item detail tooltip inside a dialog. TooltipItem lays out the sections of a
 * DettaglioItem from top to bottom. It uses RigaTip for centred text lines, RigaSocket for socket
 * rows, Separatore between sections and TastoTip for the optional action button. Bonus lines get
 * their colour from coloreBonus, which falls back to coloreDalSegno and its regex for styles it
 * does not list. A tap on the panel, a dialog dismiss and a finished action all end in onChiudi,
 * and no state is remembered here, so each recomposition shows exactly what the caller passes in.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import coil.compose.AsyncImage

import com.bravonor.app.R
import com.bravonor.app.api.BonusRiga
import com.bravonor.app.api.SocketInv
import com.bravonor.app.api.suServer

/**
 * Tooltip dettaglio oggetto mostrato in un Dialog; un tocco sul riquadro lo chiude.
 *
 * Sezioni: titolo, slot, quantità, righe base, bonus e socket, ognuna separata da una linea.
 *
 * [tip] = bottone opzionale in fondo: esegue l'azione e poi chiude il tooltip.
 */
@Composable
fun TooltipItem(dati: DettaglioItem, onChiudi: () -> Unit, tip: AzioneTip? = null) {
    // onDismissRequest fires on back press or a tap outside the panel, so those close the tooltip
    // through the same onChiudi as a tap inside it.
    Dialog(onDismissRequest = onChiudi) {
        // Modifier order matters here: clip comes before background and border so both follow the
        // rounded corners, and clickable comes before padding so the padded margin also closes the
        // tooltip.
        Column(
            modifier = Modifier
                .width(250.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(TipSfondo)
                .border(1.dp, TipBordo, RoundedCornerShape(2.dp))
                .clickable { onChiudi() }
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Titolo
            RigaTip(dati.nome, TipTitolo, bold = true)
            // The slot line appears only for a non-null name; an empty string still produces a
            // blank row.
            dati.slotNome?.let { RigaTip(it, TipNormale) }
            // Quantity is hidden for counts of 0 or 1, so a single item shows no line, while a
            // count of 3 shows "Quantità: 3".
            if (dati.count > 1) RigaTip("Quantità: ${dati.count}", TipNormale)

            // Rows whose text is null, empty or only whitespace are dropped before the emptiness
            // checks below, so a list made only of blank rows adds no separator either.
            val base = dati.base.filter { !it.testo.isNullOrBlank() }
            val bonus = dati.bonus.filter { !it.testo.isNullOrBlank() }

            if (base.isNotEmpty()) {
                Separatore()
                // Base rows recognise only the style "positivo"; any other style, or none, is
                // drawn in TipNormale, unlike bonus rows, which go through coloreBonus.
                base.forEach { riga ->
                    RigaTip(riga.testo.orEmpty(), if (riga.stile == "positivo") TipPositivo else TipNormale)
                }
            }
            if (bonus.isNotEmpty()) {
                Separatore()
                bonus.forEach { riga ->
                    RigaTip(riga.testo.orEmpty(), coloreBonus(riga))
                }
            }
            // Sockets are not filtered, so an empty socket still gets its own row, labelled as
            // empty.
            if (dati.sockets.isNotEmpty()) {
                Separatore()
                dati.sockets.forEach { RigaSocket(it) }
            }

            // Azione opzionale in fondo
            if (tip != null) {
                Separatore()
                // The action runs before onChiudi, so if onAzione throws, the tooltip is not
                // closed by this tap.
                TastoTip(tip.etichetta) {
                    tip.onAzione()
                    onChiudi()
                }
            }
        }
    }
}

/** Riga di testo centrata nel tooltip */
@Composable
internal fun RigaTip(testo: String, colore: Color, bold: Boolean = false) {
    // Full width combined with centred alignment keeps every line centred in the 250 dp panel
    // whatever its length, and longer text wraps onto further lines.
    Text(
        text = testo,
        style = stileMetin(
            px = 12,
            colore = colore,
            peso = if (bold) FontWeight.Bold else FontWeight.Normal,
            allinea = TextAlign.Center,
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp),
    )
}

/** Riga socket: icona del metin (oro/argento) + nome e bonus */
@Composable
private fun RigaSocket(socket: SocketInv) {
    // Any type other than exactly "oro", including null, gets the silver frame.
    val iconaFrame = if (socket.tipo == "oro") R.drawable.metin_slot_gold else R.drawable.metin_slot_silver
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Quadratino: frame con la gemma dentro
        Box(modifier = Modifier.size(26.dp), contentAlignment = Alignment.TopStart) {
            Image(
                painter = painterResource(iconaFrame),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            // The gem is layered over the frame only for a filled socket that has an icon path;
            // the 4 dp inset draws it at 18 dp inside the 26 dp box.
            if (!socket.vuoto && socket.icona != null) {
                // socket.icona is appended directly after the fixed host, and the resulting string
                // goes through suServer before Coil loads it.
                AsyncImage(
                    model = suServer("https://gameserver.example${socket.icona}"),
                    contentDescription = socket.nome,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(4.dp),
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // An empty socket always reads "Vuoto" in TipNormale, while a filled socket without a
            // name falls back to "Pietra" in TipCondizione.
            Text(
                text = if (socket.vuoto) "Vuoto" else (socket.nome ?: "Pietra"),
                style = stileMetin(12, if (socket.vuoto) TipNormale else TipCondizione),
            )
            // The bonus line depends only on bonus being non-null, so it can also appear under an
            // empty socket.
            socket.bonus?.let { b ->
                Text(
                    text = b,
                    style = stileMetin(12, TipPositivo),
                )
            }
        }
    }
}

/** Bottone azione del tooltip */
@Composable
private fun TastoTip(etichetta: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(top = 2.dp)
            .width(110.dp)
            .height(28.dp)
            .pointerInput(etichetta, onClick) {
                // The tap detector restarts when etichetta or onClick changes, so a tap runs the
                // current action.
                detectTapGestures(onTap = { onClick() })
            },
        contentAlignment = Alignment.Center,
    ) {
        // FillBounds stretches the button image to the fixed 110 by 28 dp box, and the label Text
        // is drawn centred on top of it.
        Image(
            painter = painterResource(R.drawable.ui_middle_button_up),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize(),
        )
        Text(
            text = etichetta,
            style = stileMetin(12, OroChiaro, FontWeight.Bold),
        )
    }
}

/** Linea orizzontale separatrice */
@Composable
private fun Separatore() {
    // Padding comes before height, so the 1 dp line sits within 5 dp of space above and below (11
    // dp in total), and background paints only the 1 dp line.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp)
            .height(1.dp)
            .background(TipSeparatore),
    )
}

/**
 * Matches a hyphen followed by a digit, with at most one whitespace character between them: "-5%"
 * and "- 5" match, but "-  5" with two spaces does not.
 */
private val REGEX_NEG = Regex("""-\s?\d""")

/** Colore di una riga bonus in base al suo stile */
internal fun coloreBonus(riga: BonusRiga): Color = when (riga.stile) {
    "raro" -> TipBonusRaro
    "slot" -> TipBonusSlot
    "negativo" -> TipNegativo
    // Altri stili (anche assente): colore in base al segno
    else -> coloreDalSegno(riga)
}

/** Colore per segno: righe con un valore negativo in TipNegativo, le altre in TipPositivo. */
private fun coloreDalSegno(riga: BonusRiga): Color = when {
    // A null text counts as empty, so it never matches and gets TipPositivo.
    REGEX_NEG.containsMatchIn(riga.testo.orEmpty()) -> TipNegativo
    else -> TipPositivo
}
