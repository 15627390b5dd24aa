package com.bravonor.app.ui.finestre

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import com.bravonor.app.api.suServer
import com.bravonor.app.R
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.app.ui.AzioneTip
import com.bravonor.app.ui.TooltipItem
import com.bravonor.app.ui.OroChiaro
import com.bravonor.app.ui.Pergamena
import com.bravonor.app.ui.stileMetinScala
import com.bravonor.game.world.NegozioView
import com.bravonor.game.world.VoceNegozio

/** Il negozio di un personaggio: la vetrina dei suoi prodotti. Griglia 5×8
 *  dove ogni pezzo offerto è il suo slot da 32 px in CS-coord (via
 *  [aCoordinate]); un tap sullo slot apre il TOOLTIP dell'item col suo prezzo
 *  e `AzioneTip("Compra")`, che passa la posizione a `onCompra`.
 *
 *  Si mostra la scheda selezionata se esiste, altrimenti la prima disponibile.
 *  Senza schede la griglia resta vuota. */
@Composable
fun FinestraNegozio(
    negozio: NegozioView,
    item: ManifestItem?,
    onCompra: (Int) -> Unit,
    onChiudi: () -> Unit,
) {
    val schedaSelezionata by remember { mutableIntStateOf(0) }
    // Il pezzo puntato per dettaglio → `null` è "niente tooltip aperto".
    var dettaglio by remember { mutableStateOf<VoceNegozio?>(null) }
    // Falls back to the first tab when the index is out of range. With no tabs, scheda is null and
    // the title falls back to "Negozio".
    val scheda = negozio.schede.getOrNull(schedaSelezionata) ?: negozio.schede.firstOrNull()
    // Keyed on the tab, so the map is rebuilt only when the tab changes. associateBy keeps the
    // last entry if two items share a pos.
    val perPos = remember(scheda) { scheda?.oggetti?.associateBy { it.pos } ?: emptyMap() }
    // The window scale multiplies the current UI scale. For example, a scale of 1.0 becomes 1.2.
    ConScalaUi(LocalScalaUi.current * INGRANDIMENTO) {
        FinestraClient(
            scheda?.nome?.takeIf { it.isNotEmpty() } ?: "Negozio",
            FINESTRA_W,
            FINESTRA_H,
            onChiudi,
            8,
            40,
        ) {
            for (riga in 0 until RIGHE) {
                for (colonna in 0 until COLONNE) {
                    // Slots are numbered row by row, from 0 to 39. For example, row 2, column 3
                    // gives 2*5+3 = 13, which is the pos passed to onCompra.
                    val pos = riga * COLONNE + colonna
                    val voce = perPos[pos]
                    Box(
                        modifier = Modifier
                            .aCoordinate(GRIGLIA_X + colonna * CELLA, GRIGLIA_Y + riga * CELLA, CELLA, CELLA)
                            // Solo gli slot con qualcosa aprono il tooltip.
                            .pointerInput(pos, voce) {
                                // A tap on an empty slot leaves the tooltip state unchanged.
                                detectTapGestures { voce?.let { dettaglio = it } }
                            },
                    ) {
                        Image(
                            painter = painterResource(R.drawable.slot_base),
                            contentDescription = null,
                            contentScale = ContentScale.FillBounds,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // An icon is drawn only when the manifest is present and gives a non-empty
                        // path. Otherwise only the base slot image shows.
                        val icona = voce?.let { item?.voce(it.item.vnum)?.icona }?.takeIf { it.isNotEmpty() }
                        if (voce != null && icona != null) {
                            AsyncImage(
                                model = suServer("https://assets.example$icona"),
                                contentDescription = item?.nome(voce.item.vnum),
                                contentScale = ContentScale.FillBounds,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        // The count label appears only for stacks larger than 1.
                        if (voce != null && voce.item.count > 1) {
                            Text(
                                text = voce.item.count.toString(),
                                style = stileMetinScala(9, OroChiaro, FontWeight.Bold),
                                modifier = Modifier.align(Alignment.BottomEnd),
                            )
                        }
                    }
                }
            }
            // Bottone "Chiudi": un middle-button in basso.
            TastoClient(
                testo = "Chiudi",
                x = CHIUDI_X,
                y = RIGA_TASTI,
                abilitato = true,
                onClick = onChiudi,
            )
        }
    }
    // Il tooltip sopra la finestra: prezzo e "Compra" ne sono l'azione.
    dettaglio?.let { voce ->
        TooltipItem(
            dettaglioDaItem(voce.item, item, voce.prezzo),
            { dettaglio = null },
            AzioneTip("Compra") { onCompra(voce.pos) },
        )
    }
}

/** Un tasto della finestra stile Metin2 in coordinate native: image button +
 *  etichetta, abilitato o spento. */
@Composable
private fun BoxScope.TastoClient(
    testo: String,
    x: Int,
    y: Int,
    abilitato: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier.aCoordinate(x, y, TASTO_W, TASTO_H).pointerInput(testo, abilitato) {
            // A disabled button still receives taps but ignores them. Its look switches to the
            // "down" image and dimmed text.
            detectTapGestures { if (abilitato) onClick() }
        },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(
                if (abilitato) R.drawable.ui_middle_button_up else R.drawable.ui_middle_button_down,
            ),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize(),
        )
        Text(
            text = testo,
            maxLines = 1,
            style = stileMetinScala(12, if (abilitato) OroChiaro else Pergamena.copy(alpha = 0.4f), FontWeight.Bold),
        )
    }
}

/**
 * The grid spans 12 + 5*32 = 172 px, leaving 12 px on the right of the 184 px window.
 */
private const val FINESTRA_W = 184
private const val FINESTRA_H = 328
// Griglia centrata nel client area: 5×8 slot da 32 CS-px.
private const val GRIGLIA_X = 12
private const val GRIGLIA_Y = 34
private const val CELLA = 32
private const val COLONNE = 5
private const val RIGHE = 8
/**
 * The button ends at 104 + 61 = 165 px horizontally.
 */
private const val CHIUDI_X = 104
/**
 * The rows end at 34 + 8*32 = 290, so the buttons sit below the grid and end at 295 + 21 = 316,
 * inside 328.
 */
private const val RIGA_TASTI = 295
private const val TASTO_W = 61
private const val TASTO_H = 21

/** Ingrandimento della finestra rispetto alla scala UI corrente. */
private const val INGRANDIMENTO = 1.20f
