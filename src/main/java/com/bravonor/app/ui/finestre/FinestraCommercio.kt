/*
 * Draws a two-player trade window in Compose: each side has a 4x3 item grid, a yang plate, an
 * acceptance light and a button, all placed at fixed coordinates. FinestraCommercio reads a
 * CommercioView and keeps only local UI state: which slot's detail is open on each side, and
 * whether the yang dialog is showing. Every user action goes out through callbacks and never edits
 * the view directly. The player's own grid accepts drops and allows dragging until the player
 * accepts; after that, removal and yang changes are refused. FinestraCommercioContent lays out the
 * same pieces inside FinestraClient, using state objects that the caller owns.
 */
package com.bravonor.app.ui.finestre

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.bravonor.app.api.suServer
import com.bravonor.app.R
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.app.ui.AzioneTip
import com.bravonor.app.ui.TooltipItem
import com.bravonor.app.ui.OroChiaro
import com.bravonor.app.ui.Pergamena
import com.bravonor.app.ui.stileMetinScala
import com.bravonor.app.ui.TipBordo
import com.bravonor.app.ui.TipSfondo
import com.bravonor.game.world.CommercioView
import com.bravonor.game.world.SlotCommercio
import java.util.Locale

// Le coordinate sono relative all'origine della finestra di scambio.

private const val ACCETTA = "Accetta"
/**
 * Public, and also used as the cancel label in DialogoOffriYang.
 */
const val INTERROMPI = "Interrompi"
const val OK = "Ok"
private const val PREZZO = "Prezzo"
private const val TOGLI = "Togli"
/**
 * Shown through onMessaggio when the player taps their own yang plate while it may not be edited.
 */
private const val CANT_EDIT_MONEY = "Non puoi modificare il prezzo ora."

/** Colonna di un lato: griglia, targa yang, spia e tasto. */
private const val COLONNA_Y = 33
/**
 * Only FinestraCommercioContent uses this, for its drop box. The grid itself is 4 × 32 = 128 wide.
 */
private const val COLONNA_W = 130
private const val SUO_X = 10
/**
 * The other side runs from x 10 to 138, the bar from 139 to 143, and the own side starts at 144.
 */
private const val MIO_X = 144

/** Barra che divide i due lati. */
private const val BARRA_X = 139
private const val BARRA_Y = 31
private const val BARRA_W = 4
private const val BARRA_H = 130

/** Dimensioni della finestra e della griglia di scambio. */
private const val SCAMBIO_W = 282
/**
 * The grid spans y 33 to 129 and the plate spans y 135 to 153, so the window height leaves room
 * below the bottom row.
 */
private const val SCAMBIO_H = 167
private const val CELLA_SCAMBIO = 32
private const val COLONNE_SCAMBIO = 4
private const val RIGHE_SCAMBIO = 3
/**
 * 32 × 3 = 96.
 */
private const val GRIGLIA_H = CELLA_SCAMBIO * RIGHE_SCAMBIO

/** Targa yang sotto la griglia. */
private const val YANG_DY = 102
private const val YANG_W = 60
private const val YANG_H = 18
private const val MAX_CIFRE_YANG = 7 // al massimo 9.999.999

/** Spia di accettazione, relativa alla colonna. */
private const val SPIA_DX = 62
private const val SPIA_DY = 101
private const val SPIA_W = 20
private const val SPIA_H = 18

/** Tasto della colonna. */
private const val TASTO_W = 45
private const val TASTO_H = 18
private const val TASTO_DX = 85
private const val TASTO_DY = 101

/** Ingrandimento della finestra di scambio rispetto alla scala dell'interfaccia. */
private const val INGRANDIMENTO_SCAMBIO = 1.2f

/**
 * Finestra di scambio tra due giocatori, con i dettagli degli item e il
 * dialogo per offrire yang. Non disegna nulla se lo scambio non è attivo.
 */
@Composable
fun FinestraCommercio(
    view: CommercioView,
    item: ManifestItem?,
    yangDisponibili: Long,
    onAccetta: () -> Unit,
    onAnnulla: () -> Unit,
    onTogliDaScambio: (Int) -> Unit,
    onOffriYang: (Long) -> Unit,
    onMessaggio: (String) -> Unit,
) {
    // The early return also skips the remember calls below. Their state leaves composition, so
    // details and the yang dialog start closed each time the trade becomes active again.
    if (!view.attivo) return
    val trascinamento = statoTrascinamento()

    // Slot toccato di cui mostrare il dettaglio, per ciascun lato.
    var dettaglioMio by remember { mutableStateOf<SlotCommercio?>(null) }
    var dettaglioSuo by remember { mutableStateOf<SlotCommercio?>(null) }
    var chiediQuantoOffro by remember { mutableStateOf(false) }

    // Le mappe per posizione si ricalcolano solo quando la view cambia.
    val miei = remember(view.versione, view.miei) {
        // Keyed on versione as well as the list, so a new version rebuilds the map even if the
        // list reference stays the same. If two slots share a pos, associateBy keeps the last one.
        view.miei.associateBy { it.pos }
    }
    val suoi = remember(view.versione, view.suoi) {
        view.suoi.associateBy { it.pos }
    }
    // Read once, so every control below uses the same accepted state within one composition.
    val ioAccetto = view.ioAccetto

    // Multiplies the current UI scale by 1.2. For example, a scale of 1.5 becomes 1.8 for this
    // window.
    ConScalaUi(LocalScalaUi.current * INGRANDIMENTO_SCAMBIO) {
        Box(modifier = Modifier.size(SCAMBIO_W.dp, SCAMBIO_H.dp)) {
            // Lato dell'altro giocatore: solo in vista.
            GrigliaScambio(SUO_X, COLONNA_Y, suoi, item, trascinamento, false) { dettaglioSuo = it }
            TargaYang(SUO_X, COLONNA_Y + YANG_DY, view.suoYang)
            SpiaAccettazione(SUO_X + SPIA_DX, COLONNA_Y + SPIA_DY, view.luiAccetta)
            // The cancel button is always enabled, even after one or both sides have accepted.
            TastoScambio(INTERROMPI, SUO_X + TASTO_DX, COLONNA_Y + TASTO_DY, true, onAnnulla)

            Box(
                modifier = Modifier
                    .aCoordinate(BARRA_X, BARRA_Y, BARRA_W, BARRA_H)
                    .background(TipBordo),
            )

            // Proprio lato: modificabile finché non si accetta.
            // La propria griglia riceve gli oggetti trascinati dalla borsa finché non si accetta.
            if (!ioAccetto) Box(Modifier.aCoordinate(MIO_X, COLONNA_Y, COLONNE_SCAMBIO * CELLA_SCAMBIO, RIGHE_SCAMBIO * CELLA_SCAMBIO)
                .bersaglioRilascio(TipoBersaglio.COMMERCIO, stato = trascinamento))
            GrigliaScambio(MIO_X, COLONNA_Y, miei, item, trascinamento, !ioAccetto) { dettaglioMio = it }
            TargaYang(MIO_X, COLONNA_Y + YANG_DY, view.mioYang) {
                // A tap after accepting only produces the message. Otherwise it opens
                // DialogoOffriYang.
                if (ioAccetto) onMessaggio(CANT_EDIT_MONEY) else chiediQuantoOffro = true
            }
            SpiaAccettazione(MIO_X + SPIA_DX, COLONNA_Y + SPIA_DY, ioAccetto)
            TastoScambio(ACCETTA, MIO_X + TASTO_DX, COLONNA_Y + TASTO_DY, !ioAccetto, onAccetta)
        }
    }

    // Sul proprio lato il dettaglio porta il tasto "Togli".
    dettaglioMio?.let { s ->
        TooltipItem(
            dettaglioDaItem(s.item, item),
            { dettaglioMio = null },
            if (ioAccetto) {
                null // scambio già accettato: niente rimozioni
            } else {
                // Reports the slot's pos, then closes the detail, so the tooltip does not stay
                // open on a slot that is being removed.
                AzioneTip(TOGLI) {
                    onTogliDaScambio(s.pos)
                    dettaglioMio = null
                }
            },
        )
    }
    dettaglioSuo?.let { s ->
        TooltipItem(dettaglioDaItem(s.item, item), { dettaglioSuo = null })
    }

    // OK is enabled only for 1..yangDisponibili, and the v > 0 check also ignores a zero
    // confirmation.
    if (chiediQuantoOffro) {
        DialogoOffriYang(
            massimo = yangDisponibili,
            onConferma = { v ->
                chiediQuantoOffro = false
                if (v > 0) onOffriYang(v)
            },
            onAnnulla = { chiediQuantoOffro = false },
        )
    }
}

/**
 * Griglia 4x3 di un lato dello scambio: un item alto occupa più celle in
 * verticale. Ogni slot si tocca per il dettaglio e, se [consentiPresa], si
 * può trascinare.
 */
@Composable
internal fun BoxScope.GrigliaScambio(
    x: Int,
    y: Int,
    perPos: Map<Int, SlotCommercio>,
    item: ManifestItem?,
    trascinamento: StatoTrascinamento,
    consentiPresa: Boolean,
    onTap: (SlotCommercio) -> Unit,
) {
    // The first pass draws all 12 empty slot images. The second pass draws items on top of them.
    for (r in 0 until RIGHE_SCAMBIO) {
        for (c in 0 until COLONNE_SCAMBIO) {
            Image(
                painter = painterResource(R.drawable.slot_base),
                contentDescription = null,
                modifier = Modifier.aCoordinate(
                    x + c * CELLA_SCAMBIO,
                    y + r * CELLA_SCAMBIO,
                    CELLA_SCAMBIO,
                    CELLA_SCAMBIO,
                ),
                contentScale = ContentScale.FillBounds,
            )
        }
    }
    for (r in 0 until RIGHE_SCAMBIO) {
        for (c in 0 until COLONNE_SCAMBIO) {
            // Row-major index. For example, row 2, column 1 gives 2 × 4 + 1 = 9.
            val pos = r * COLONNE_SCAMBIO + c
            // Empty positions draw nothing beyond the base slot.
            val s = perPos[pos] ?: continue
            // With no catalogue the height is 1. Otherwise it is clamped so it cannot run past the
            // last row: an item reporting 3 at row 1 becomes 2, and at row 2 it becomes 1.
            val hSlots = (item?.ingombro(s.item.vnum) ?: 1)
                .coerceIn(1, RIGHE_SCAMBIO - r)
            // An empty icon path counts as no icon. The box is still drawn and still tappable, but
            // shows no image.
            val iconUrl = item?.voce(s.item.vnum)?.icona?.takeIf { it.isNotEmpty() }
            // Only an editable side builds a drag payload. It carries the grid pos and the clamped
            // height, so a drop elsewhere knows the item's origin and size.
            val presa = if (consentiPresa) {
                ItemInPresa(
                    origine = OrigineItem.COMMERCIO,
                    cella = pos,
                    item = s.item,
                    icona = iconUrl,
                    altezzaCelle = hSlots,
                )
            } else {
                null
            }
            Box(
                modifier = Modifier
                    .aCoordinate(
                        x + c * CELLA_SCAMBIO,
                        y + r * CELLA_SCAMBIO,
                        CELLA_SCAMBIO,
                        hSlots * CELLA_SCAMBIO,
                    )
                    .sorgenteTrascinamento(presa, trascinamento, { onTap(s) }),
            ) {
                if (iconUrl != null) {
                    AsyncImage(
                        model = suServer("https://server-gioco.example" + iconUrl),
                        contentDescription = item?.nome(s.item.vnum),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds,
                    )
                }
                // Quantities of 1 are not shown.
                if (s.item.count > 1) {
                    Text(
                        text = s.item.count.toString(),
                        modifier = Modifier.align(Alignment.BottomEnd),
                        style = stileMetinScala(9, OroChiaro, FontWeight.Bold),
                    )
                }
            }
        }
    }
}

/** Targa con gli yang offerti; [onTocco], se presente, rende la targa toccabile. */
@Composable
internal fun BoxScope.TargaYang(x: Int, y: Int, valore: Long, onTocco: (() -> Unit)? = null) {
    // The tap detector is added only when onTocco is given, so the other side's plate ignores
    // taps.
    Box(
        modifier = Modifier.aCoordinate(x, y, YANG_W, YANG_H)
            .then(
                if (onTocco != null) Modifier.pointerInput(onTocco) {
                    // Keyed on onTocco, so a new lambda restarts the detector with the current
                    // callback.
                    detectTapGestures(onTap = { onTocco() })
                } else Modifier,
            ),
    ) {
        Image(
            painter = painterResource(R.drawable.ui_param_slot_05),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        // The value is right-aligned, with 2dp of padding, on a single line.
        Text(
            text = yangConPunti(valore),
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(horizontal = 2.dp),
            maxLines = 1,
            style = stileMetinScala(9, OroChiaro, FontWeight.Bold, TextAlign.End),
        )
    }
}

/** Spia che diventa dorata quando il lato ha accettato. */
@Composable
internal fun BoxScope.SpiaAccettazione(x: Int, y: Int, attiva: Boolean) {
    // Only the fill changes with attiva; the size and border stay the same in both states.
    Box(
        modifier = Modifier.aCoordinate(x, y, SPIA_W, SPIA_H)
            .clip(RoundedCornerShape(2.dp))
            .background(if (attiva) OroChiaro.copy(alpha = 0.85f) else Color(0xFF1A1410))
            .border(1.dp, TipBordo, RoundedCornerShape(2.dp)),
    )
}

/**
 * Button sized 45x18 at x, y. When disabled, it shows the pressed image and faded text, and taps
 * are ignored.
 */
@Composable
internal fun BoxScope.TastoScambio(
    testo: String,
    x: Int,
    y: Int,
    abilitato: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .aCoordinate(x, y, TASTO_W, TASTO_H)
            .pointerInput(abilitato) {
                // The detector restarts only when abilitato changes, and the check inside also
                // drops taps while disabled.
                detectTapGestures(onTap = { if (abilitato) onClick() })
            },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(
                if (abilitato) R.drawable.ui_middle_button_up
                else R.drawable.ui_middle_button_down,
            ),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Text(
            text = testo,
            maxLines = 1,
            style = stileMetinScala(
                9,
                if (abilitato) OroChiaro else Pergamena.copy(alpha = 0.4f),
                FontWeight.Bold,
            ),
        )
    }
}

/**
 * Dialogo per scegliere quanti yang offrire: accetta solo cifre e conferma
 * valori da 1 a [massimo].
 */
@Composable
private fun DialogoOffriYang(
    massimo: Long,
    onConferma: (Long) -> Unit,
    onAnnulla: () -> Unit,
) {
    // Starts empty each time the dialog opens, because the dialog leaves composition when it
    // closes.
    var testo by remember { mutableStateOf("") }
    // An empty field gives 0, which is outside 1..massimo, so OK starts disabled.
    val valore = testo.toLongOrNull() ?: 0L
    // With massimo 5000, "6000" is invalid and "5000" is valid. With massimo 0 the range is empty,
    // so OK is never enabled.
    val valido = valore in 1..massimo
    Dialog(onDismissRequest = onAnnulla) {
        Column(
            modifier = Modifier
                .width(250.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(TipSfondo)
                .border(1.dp, TipBordo, RoundedCornerShape(2.dp))
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = PREZZO,
                style = stileMetinScala(12, OroChiaro, FontWeight.Bold),
            )
            Text(
                text = " / " + yangConPunti(massimo),
                modifier = Modifier.padding(bottom = 6.dp),
                style = stileMetinScala(9, Pergamena),
            )
            TextField(
                value = testo,
                onValueChange = { nuovo ->
                    testo = nuovo.filter { it.isDigit() }.take(MAX_CIFRE_YANG)
                },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = OroChiaro,
                    unfocusedTextColor = OroChiaro,
                    focusedContainerColor = Color(0xFF130E0A),
                    unfocusedContainerColor = Color(0xFF130E0A),
                ),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Passes the already-parsed valore, so the caller never sees raw text.
                TastoTesto(OK, valido) { onConferma(valore) }
                TastoTesto(INTERROMPI, true, onAnnulla)
            }
        }
    }
}

/** Tasto con etichetta, largo 90dp; il tocco conta solo se [abilitato]. */
@Composable
fun TastoTesto(etichetta: String, abilitato: Boolean, onClick: () -> Unit) {
    // The detector is keyed on both abilitato and onClick, so it always calls the current
    // callback.
    Box(
        modifier = Modifier
            .width(90.dp)
            .pointerInput(abilitato, onClick) {
                // Taps while disabled are swallowed without calling onClick.
                detectTapGestures(onTap = { if (abilitato) onClick() })
            },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(
                if (abilitato) R.drawable.ui_middle_button_up
                else R.drawable.ui_middle_button_down,
            ),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Text(
            text = etichetta,
            modifier = Modifier.padding(vertical = 5.dp),
            maxLines = 1,
            style = stileMetinScala(
                12,
                if (abilitato) OroChiaro else Pergamena.copy(alpha = 0.4f),
                FontWeight.Bold,
            ),
        )
    }
}

/** Yang come "123.456", con il punto come separatore delle migliaia. */
fun yangConPunti(v: Long): String =
    (String.format(Locale.ROOT, "%,d", v)).replace(',', '.')

/**
 * Draws the trade layout inside FinestraClient with its title, size and onAnnulla. Taps only write
 * into the MutableState objects passed in (the two details and the yang request), so the caller
 * decides what to show for them. bloccato removes the drop box, disables dragging from the own
 * grid, and refuses yang edits. Tapping the own yang plate opens the request only when no yang is
 * offered yet and the side is not locked; otherwise it sends CANT_EDIT_MONEY through onMessaggio.
 * Unlike FinestraCommercio, there is no cancel button in the layout.
 */
internal class FinestraCommercioContent(
    private val commercio: CommercioView,
    private val onAnnulla: () -> Unit,
    private val perPosSuoi: Map<Int, SlotCommercio>,
    private val catalogo: ManifestItem,
    private val stato: StatoTrascinamento,
    private val bloccato: Boolean,
    private val perPosMiei: Map<Int, SlotCommercio>,
    private val onMessaggio: (String) -> Unit,
    private val onAccetta: () -> Unit,
    private val dettaglioSuo: MutableState<SlotCommercio?>,
    private val dettaglioMio: MutableState<SlotCommercio?>,
    private val chiedeYang: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The title adds the other player's name to the text.
        FinestraClient(
            "Commercia con ${commercio.nomeAltro}",
            SCAMBIO_W,
            SCAMBIO_H,
            onAnnulla,
            distanzaX = 10,
            distanzaY = 90
        ) {
            // Linea centrale tra le due griglie.
            Image(
                painter = painterResource(R.drawable.board_line_left),
                contentDescription = null,
                modifier = Modifier.aCoordinate(BARRA_X, BARRA_Y, BARRA_W, BARRA_H),
                contentScale = ContentScale.FillBounds,
            )

            // Griglia del lato scambiante + scritta Yang + spia accetta.
            GrigliaScambio(
                perPos = perPosSuoi,
                item = catalogo,
                trascinamento = stato,
                consentiPresa = false,
                onTap = { dettaglioSuo.value = it },
                x = SUO_X,
                y = COLONNA_Y
            )
            // 135 equals COLONNA_Y + YANG_DY, which is 33 + 102, the same row FinestraCommercio
            // uses.
            TargaYang(
                valore = commercio.suoYang,
                x = SUO_X,
                y = 135
            )
            // 72 = SUO_X + SPIA_DX (10 + 62), and 134 = COLONNA_Y + SPIA_DY (33 + 101).
            SpiaAccettazione(
                attiva = commercio.luiAccetta,
                x = 72,
                y = 134
            )

            // La mia griglia (parte da X=144) è bersaglio di rilascio, tranne
            // quando è bloccata.
            Box(
                modifier = Modifier.aCoordinate(MIO_X, COLONNA_Y, COLONNA_W, GRIGLIA_H)
                    .then(
                        if (bloccato) Modifier
                        else Modifier.bersaglioRilascio(TipoBersaglio.COMMERCIO, stato = stato)
                    )
            )
            // consentiPresa follows bloccato, not ioAccetto, so dragging out is governed by the
            // same flag as the drop box.
            GrigliaScambio(
                perPos = perPosMiei,
                item = catalogo,
                trascinamento = stato,
                consentiPresa = !bloccato,
                onTap = { dettaglioMio.value = it },
                x = MIO_X,
                y = COLONNA_Y
            )
            // Once yang has been offered, any tap only sends the message, even while the side is
            // unlocked.
            TargaYang(
                valore = commercio.mioYang,
                x = MIO_X,
                y = 135,
                onTocco = {
                    if (commercio.mioYang <= 0L && !bloccato) chiedeYang.value = true
                    else onMessaggio(CANT_EDIT_MONEY)
                }
            )
            // 206 = MIO_X + SPIA_DX (144 + 62). The accept button that follows uses 229 = 144 +
            // 85.
            SpiaAccettazione(
                attiva = commercio.ioAccetto,
                x = 206,
                y = 134
            )

            // Accetta: attivo finché non ho accettato.
            TastoScambio(
                testo = ACCETTA,
                x = 229,
                y = 134,
                abilitato = !commercio.ioAccetto,
                onClick = onAccetta
            )
        }
    }
}
