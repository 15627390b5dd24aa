package com.bravonor.app.ui.finestre

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import coil.compose.AsyncImage
import com.bravonor.app.R
import com.bravonor.app.api.suServer
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.app.ui.OroChiaro
import com.bravonor.app.ui.Pergamena
import com.bravonor.app.ui.TooltipItem
import com.bravonor.app.ui.stileMetinScala
import com.bravonor.game.world.MagazzinoView
import com.bravonor.game.world.SlotGioco
import java.util.Locale
import kotlin.collections.getOrElse
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private const val ALTEZZA_CLIENT = 418
/** Altezza aggiunta alla finestra nella versione retail. */
private const val STRISCIA_DENARO = 26
private const val FINESTRA_W = 176
private const val TITOLO = "Magazzino"
/** Ingrandimento della finestra e del dialogo del denaro rispetto alla scala UI. */
private const val INGRANDIMENTO = 1.2f
private const val INGRANDIMENTO_DIALOGO = 1.4f
/** Lato cella: 32×32. */
private const val CELLA = 32
/** Griglia 5×9. */
private const val COLONNE = 5
private const val RIGHE = 9
/** Origine della griglia nella finestra. */
private const val GRIGLIA_X = 8
private const val GRIGLIA_Y = 35

/** Capacità per pagina (5×9) e n. pagine max (linguette I/II/III). */
private const val PER_PAGINA = 45
private const val PAGINE_MAX = 3
private val ROMANI = listOf("I", "II", "III")

/** Cartello YANG. */
private const val DENARO_W = 130
private const val DENARO_H = 18
private const val DENARO_Y = 327

/** Linguette pagina: misure e distanza dal fondo della finestra. */
private const val TAB_W = 52
private const val TAB_H = 19
private const val TAB_DAL_FONDO = 85

/** Tasti `large` e `middle`. */
private const val LARGO_W = 88
private const val LARGO_H = 21
private const val MEDIO_W = 61
private const val MEDIO_H = 21
/** Distanze dal fondo dei tasti Modifica password e Chiudi. */
private const val CAMBIA_PIN_DAL_FONDO = 58
/**
 * At height 444 Chiudi sits at y 407 and Modifica password at 386. The password button is 21 high,
 * so it ends where Chiudi begins.
 */
private const val CHIUDI_DAL_FONDO = 37

private const val ETICHETTA_CAMBIA_PIN = "Modifica password"
private const val ETICHETTA_CHIUDI = "Chiudi"
private const val ETICHETTA_DEPOSITA = "Deposita"
private const val ETICHETTA_PRELEVA = "Ritirata"

/** Dialogo Deposita/Ritirata: misure, riga dei tasti e cifre massime dell'importo. */
private const val DENARO_DLG_W = 220
private const val DENARO_DLG_H = 100
private const val DENARO_DLG_TASTI_Y = 72
private const val LIMITE_CIFRE = 6

/**
 * Finestra trascinabile del magazzino. Quando [MagazzinoView.chiedePin] mostra il [DialogoPin];
 * la griglia compare solo quando il magazzino è aperto.
 */
@Composable
fun FinestraMagazzino(
    magazzino: MagazzinoView,
    item: ManifestItem?,
    onPin: (String) -> Unit,
    onChiudi: () -> Unit,
    onScegli: (Int) -> Unit = {},
    // Cambio password (vecchia, nuova); null = niente dialogo.
    onCambioPin: ((String, String) -> Unit)? = null,
    // YANG nella borsa e spostamento Ritirata/Deposita.
    nellaBorsa: Long = 0L,
    onDeposita: ((Long) -> Unit)? = null,
    onPreleva: ((Long) -> Unit)? = null,
) {
    if (magazzino.chiedePin) DialogoPin(rifiutato = magazzino.pinRifiutato, onConferma = onPin, onAnnulla = onChiudi)
    if (!magazzino.aperto) return

    // Pagina scelta con le linguette I/II/III.
    val pagina = remember { mutableIntStateOf(0) }
    // Slot col tooltip aperto.
    val selezionato = remember { mutableStateOf<SlotGioco?>(null) }
    val depositoAperto = remember { mutableStateOf(false) }
    val versione = magazzino.versione
    // Whole pages of 45: 90 cells give 2, 0 give 1 and 200 give 3.
    val pagineTotali = paginePerCaselle(magazzino.caselle)
    // The stored page can exceed the pages now available, for example page 2 when caselle drops to
    // 45. So it is clamped here rather than reset: with 1 page it becomes 0.
    val pag = pagina.intValue.coerceIn(0, pagineTotali - 1)
    // Slot per posizione, ricalcolati a ogni nuova versione del magazzino.
    val perPos = remember(versione) { magazzino.slot.associateBy { it.pos } }
    // Stato del trascinamento per tutta la finestra.
    val stato = statoTrascinamento()
    // Retail quando c'è almeno un'azione sul denaro: finestra più alta col cartello YANG.
    val retail = onDeposita != null || onPreleva != null
    // 444 is ALTEZZA_CLIENT + STRISCIA_DENARO (418 + 26).
    val altezzaFinestra = if (retail) 444 else ALTEZZA_CLIENT
    val mostraCambioPin = remember { mutableStateOf(false) }
    // The 1.2 enlargement covers only the window. The tooltip and the dialogs are emitted outside
    // this block.
    ConScalaUi(LocalScalaUi.current * INGRANDIMENTO) {
        FinestraClient(TITOLO, FINESTRA_W, altezzaFinestra, onChiudi, 8, 40) {
            Griglia(pag, perPos, item, stato, onScegli) { selezionato.value = it }
            LinguettePagine(pagineTotali, pag, altezzaFinestra) { pagina.intValue = it }
            if (retail) {
                // Il tocco sul cartello apre il dialogo Deposita/Ritirata.
                TargaYangMagazzino(magazzino.yang) { depositoAperto.value = true }
                TastoLargo(ETICHETTA_CAMBIA_PIN, altezzaFinestra, CAMBIA_PIN_DAL_FONDO) {
                    mostraCambioPin.value = true
                }
            }
            TastoLargo(ETICHETTA_CHIUDI, altezzaFinestra, CHIUDI_DAL_FONDO, onChiudi)
        }
    }
    // Tooltip dello slot scelto, fuori dalla finestra.
    selezionato.value?.let { sel ->
        val dettaglio = dettaglioDaItem(sel.item, item)
        TooltipItem(dettaglio, { selezionato.value = null })
    }
    // The dialog closes after either action even when its callback is null. In that case the tap
    // only closes it.
    if (depositoAperto.value) {
        DialogoDenaroMagazzino(
            magazzino.yang,
            nellaBorsa,
            { onDeposita?.invoke(it)
                depositoAperto.value = false },
            { onPreleva?.invoke(it)
                depositoAperto.value = false },
        ) { depositoAperto.value = false }
    }
    // The flag alone is not enough: without onCambioPin no dialog appears. After a confirmed
    // change or a cancel the flag goes back to false.
    if (mostraCambioPin.value && onCambioPin != null) {
        DialogoCambioPin({ old, new -> onCambioPin(
            old,
            new,
        )
            mostraCambioPin.value = false }) { mostraCambioPin.value = false }
    }
}

/** Numero di pagine per le caselle del magazzino, fra 1 e [PAGINE_MAX]. */
fun paginePerCaselle(caselle: Int): Int = (caselle / PER_PAGINA).coerceIn(1, PAGINE_MAX)

/**
 * Griglia della pagina: prima le celle vuote come bersagli di rilascio, poi gli oggetti con
 * icona e quantità.
 */
@Composable
internal fun BoxScope.Griglia(
    pagina: Int,
    perPos: Map<Int, SlotGioco>,
    item: ManifestItem?,
    stato: StatoTrascinamento,
    onCella: (Int) -> Unit,
    onSlot: (SlotGioco) -> Unit,
) {
    // The first index of the page. Page 1 covers cells 45..89, so row 2, column 3 there is 45 +
    // 2*5 + 3 = 58.
    val base = pagina * PER_PAGINA
    // Empty cells are drawn in a first pass so the item boxes from the second pass sit above them
    // and take the taps. A cell under an item still stays a drop target.
    for (r in 0 until RIGHE) for (c in 0 until COLONNE) {
        // Cella drop-zone del magazzino.
        Box(
            modifier =
                Modifier.aCoordinate(c * CELLA + GRIGLIA_X, r * CELLA + GRIGLIA_Y, CELLA, CELLA)
                    .bersaglioRilascio(TipoBersaglio.MAGAZZINO, r * COLONNE + base + c, stato),
        ) {
            Image(
                painter = painterResource(com.bravonor.app.R.drawable.slot_base),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        }
    }
    // Oggetti della pagina corrente; un oggetto alto più righe non supera il fondo della griglia.
    for (r in 0 until RIGHE) for (c in 0 until COLONNE) {
        val idx = base + r * COLONNE + c
        val sg = perPos[idx] ?: continue
        // Tall items are clipped to the rows left on the page. A 3-row item at row 7 gets
        // coerceIn(1, 2) = 2 rows. With no manifest entry the item counts as 1 row.
        val lati = (item?.ingombro(sg.item.vnum) ?: 1).coerceIn(1, RIGHE - r)
        // An empty icon path counts as no icon, so no image is requested.
        val icona = item?.voce(sg.item.vnum)?.icona?.takeIf { it.isNotEmpty() }
        // L'oggetto in presa resta semitrasparente nella sua cella.
        val inPresa = stato.presa?.let { it.origine == OrigineItem.MAGAZZINO && it.cella == idx } == true
        Box(
            modifier =
                Modifier.aCoordinate(c * CELLA + GRIGLIA_X, r * CELLA + GRIGLIA_Y, CELLA, lati * CELLA)
                    .bersaglioRilascio(TipoBersaglio.MAGAZZINO, idx, stato)
                    // Tocco → tooltip dello slot.
                    .sorgenteTrascinamento(
                        ItemInPresa(OrigineItem.MAGAZZINO, idx, sg.item, icona, lati),
                        stato,
                        onTocco = { onSlot(sg) },
                        onDoppioTocco = { onCella(idx) },
                    )
                    .alpha(if (inPresa) ALFA_CASELLA_PRESA else 1f),
        ) {
            if (icona != null) {
                // The icon path is appended unchanged to the base address.
                AsyncImage(
                    model = suServer("https://risorse.example" + icona),
                    contentDescription = item?.nome(sg.item.vnum),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            }
            // Quantità in basso a destra, oro chiaro.
            if (sg.item.count > 1) {
                // A count of 1 is not drawn.
                Text(
                    sg.item.count.toString(),
                    modifier = Modifier.align(Alignment.BottomEnd),
                    style = stileMetinScala(9, OroChiaro, FontWeight.Bold),
                )
            }
        }
    }
}

@Composable
internal fun BoxScope.LinguettePagine(
    pagine: Int,
    selezionata: Int,
    y: Int,
    onScegli: (Int) -> Unit,
) {
    // Linguette centrate: passo TAB_W, partenza 62 - (n-1)*TAB_W/2.
    val start = 62 - (pagine - 1) * (TAB_W / 2)
    // The tabs are 52 wide and centred on x 88, half of FINESTRA_W. With 1 page the tab starts at
    // 62; with 2 the tabs start at 36 and 88; with 3 at 10, 62 and 114.
    for (i in 0 until pagine) {
        // The tabs move with the window height: y 333 at 418, 359 at 444.
        Box(
            modifier =
                Modifier.aCoordinate(start + i * TAB_W, y - TAB_DAL_FONDO, TAB_W, TAB_H)
                    .pointerInput(i) { detectTapGestures(onTap = { onScegli(i) }) },
            contentAlignment = Alignment.Center,
        ) {
            // Sprite premuto per la pagina selezionata.
            Image(
                painter = painterResource(
                    if (i == selezionata) com.bravonor.app.R.drawable.ui_tab_pagina_down
                    else com.bravonor.app.R.drawable.ui_tab_pagina_up,
                ),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            // Pagina selezionata in oro chiaro, le altre in Pergamena con alpha 0.75.
            Text(
                ROMANI.getOrElse(i) { "" },
                style =
                    stileMetinScala(
                        12,
                        if (i == selezionata) OroChiaro else Pergamena.copy(alpha = 0.75f),
                        FontWeight.Bold,
                    ),
            )
        }
    }
}

/** Cartello YANG: il tocco chiama [onTocco]; cifre allineate a destra, formato [formattaYangMagazzino]. */
@Composable
internal fun BoxScope.TargaYangMagazzino(yang: Long, onTocco: () -> Unit) {
    Box(
        modifier = Modifier.aCoordinate(23, DENARO_Y, DENARO_W, DENARO_H)
            .pointerInput(Unit) { detectTapGestures(onTap = { onTocco() }) },
    ) {
        Image(
            painter = painterResource(com.bravonor.app.R.drawable.ui_param_slot_05),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        // Thousands are split by dots: 1234567 shows as "1.234.567".
        Text(
            formattaYangMagazzino(yang),
            modifier = Modifier.aCoordinate(0, 3, DENARO_W - 4, DENARO_H),
            style = stileMetinScala(12, OroChiaro, FontWeight.Bold, TextAlign.End),
            maxLines = 1,
        )
    }
    // The coin is placed at y 329, two below DENARO_Y, so the 16-high icon is centred on the
    // 18-high sign. The sign starts at x 23, just after the coin's right edge at 21.
    Image(
        painter = painterResource(com.bravonor.app.R.drawable.ui_money_icon),
        contentDescription = null,
        // Moneta a sinistra del cartello.
        modifier = Modifier.aCoordinate(5, 329, 16, 16),
    )
}

/** Dialogo per depositare o ritirare YANG, centrato sullo schermo. */
@Composable
private fun DialogoDenaroMagazzino(
    nelMagazzino: Long,
    nellaBorsa: Long,
    onDeposita: (Long) -> Unit,
    onPreleva: (Long) -> Unit,
    onAnnulla: () -> Unit,
) {
    // The amount starts at 1 each time the dialog opens.
    val qta = remember { mutableStateOf("1") }
    // Empty input parses to 0, which disables Deposita and Ritirata. Six digits cap the amount at
    // 999999, so parsing cannot overflow.
    val n = qta.value.toLongOrNull() ?: 0L
    ConScalaUi(LocalScalaUi.current * INGRANDIMENTO_DIALOGO) {
        // Schermo in coordinate della scala UI, per centrare il dialogo.
        val sf = LocalScalaUi.current
        val cfgCentro = LocalConfiguration.current
        // Screen size converted to UI-scale points. At 800 dp and scale 2 this gives 400, so origX
        // = (400 - 220) / 2 = 90. On a screen narrower than the dialog the origin clamps to 0.
        val ptWCentro = (cfgCentro.screenWidthDp / sf).toInt()
        val ptHCentro = (cfgCentro.screenHeightDp / sf).toInt()
        FinestraClient(
            TITOLO,
            DENARO_DLG_W,
            DENARO_DLG_H,
            onAnnulla,
            distanzaX = ((ptWCentro - DENARO_DLG_W) / 2).coerceAtLeast(0),
            distanzaY = ((ptHCentro - DENARO_DLG_H) / 2).coerceAtLeast(0),
        ) {
            // Importo da spostare: solo cifre, al massimo LIMITE_CIFRE.
            BasicTextField(
                value = qta.value,
                onValueChange = { nuovo -> qta.value = nuovo.filter { it.isDigit() }.take(LIMITE_CIFRE) },
                modifier = Modifier.aCoordinate(12, 28, DENARO_DLG_W - 24, DENARO_H),
                textStyle = stileMetinScala(12, OroChiaro, FontWeight.Bold, TextAlign.End),
                singleLine = true,
            )
            // 1..nellaBorsa is empty when the bag holds 0, so the button stays off. An amount
            // above the bag also keeps it off.
            TastoMedioMagazzino(ETICHETTA_DEPOSITA, 12, DENARO_DLG_TASTI_Y, n in 1..nellaBorsa) {
                onDeposita(n)
            }
            // Ritirata is centred at x (220 - 61) / 2 = 79. Chiudi sits at 220 - 61 - 12 = 147,
            // mirroring the 12 left margin of Deposita.
            TastoMedioMagazzino(
                ETICHETTA_PRELEVA,
                (DENARO_DLG_W - MEDIO_W) / 2,
                DENARO_DLG_TASTI_Y,
                n in 1..nelMagazzino,
            ) { onPreleva(n) }
            // Chiudi is always active so the dialog can be left whatever the amount.
            TastoMedioMagazzino(ETICHETTA_CHIUDI, DENARO_DLG_W - MEDIO_W - 12, DENARO_DLG_TASTI_Y, true, onAnnulla)
        }
    }
}

/** Tasto `large` centrato nella finestra, [spostamento] sopra [y]. */
@Composable
internal fun BoxScope.TastoLargo(s: String, y: Int, spostamento: Int, onClick: () -> Unit) {
    // x 44 is (176 - 88) / 2, which centres the button in the window.
    Box(
        modifier = Modifier.aCoordinate(44, y - spostamento, LARGO_W, LARGO_H)
            .pointerInput(s) { detectTapGestures(onTap = { onClick() }) },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(com.bravonor.app.R.drawable.ui_large_button_up),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Text(s,
            style = stileMetinScala(12, OroChiaro, FontWeight.Bold),
            maxLines = 1)
    }
}

/** Tasto `middle`: con [attivo] falso il tocco è ignorato e il testo è spento. */
@Composable
internal fun BoxScope.TastoMedioMagazzino(
    s: String,
    x: Int,
    y: Int,
    attivo: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier =
            Modifier.aCoordinate(x, y, MEDIO_W, MEDIO_H)
                .pointerInput(s, attivo, onClick) { detectTapGestures(onTap = { if (attivo) onClick() }) },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(if (attivo) com.bravonor.app.R.drawable.ui_middle_button_up else com.bravonor.app.R.drawable.ui_middle_button_down),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Text(s,
            style = stileMetinScala(12,
                if (attivo) OroChiaro else Pergamena.copy(alpha = 0.4f),
                FontWeight.Bold),
            maxLines = 1)
    }
}

/** YANG con le migliaia separate da punti, senza suffissi K/M. */
internal fun formattaYangMagazzino(y: Long): String =
    String.format(Locale.ROOT, "%,d", y).replace(',', '.')

/** Cornice trascinabile della finestra Magazzino con il suo contenuto. */
private class FinestraMagazzinoCornice(
    val altezza: Int,
    val onChiudi: () -> Unit,
    val trascina: StatoTrascinamento,
    val paginaViva: Int,
    val perPos: Map<Int, SlotGioco>,
    val catalogo: ManifestItem?,
    val onPreleva: (Int) -> Unit,
    val conDenaro: Boolean,
    val magazzino: MagazzinoView,
    val pagine: Int,
    val dettaglio: MutableState<SlotGioco?>,
    val denaroAperto: MutableState<Boolean>,
    val pagina: MutableIntState,
    val cambioAperto: MutableState<Boolean>,
) {
    /**
     * As a composable operator, an instance is called like a function from composition.
     */
    @Composable
    operator fun invoke() {
        FinestraClient(TITOLO, FINESTRA_W, altezza, onChiudi, 8, 40) {
            // The content gets the same altezza and onChiudi as the frame, so its layout and close
            // action match the outer window.
            FinestraMagazzinoBody(
                trascina, paginaViva, perPos, catalogo, onPreleva, conDenaro,
                magazzino, pagine, altezza, onChiudi, dettaglio, denaroAperto, pagina, cambioAperto,
            )(this)
        }
    }
}

// Contenuto della finestra del magazzino: griglia, yang, linguette delle pagine e tasti.
internal class FinestraMagazzinoBody(
    private val trascina: StatoTrascinamento,
    private val paginaViva: Int,
    private val perPos: Map<Int, SlotGioco>,
    private val catalogo: ManifestItem?,
    private val onPreleva: (Int) -> Unit,
    private val conDenaro: Boolean,
    private val magazzino: MagazzinoView,
    private val pagine: Int,
    private val altezza: Int,
    private val onChiudi: () -> Unit,
    private val dettaglio: MutableState<SlotGioco?>,
    private val denaroAperto: MutableState<Boolean>,
    private val pagina: MutableIntState,
    private val cambioAperto: MutableState<Boolean>,
) : @Composable (BoxScope) -> Unit {
    /**
     * The drop-target Box is emitted first, so the grid, yang plate, tabs and buttons are all
     * drawn above it.
     */
    @Composable
    override fun invoke(scope: BoxScope) {
        // Tutta la finestra è bersaglio di rilascio per il magazzino.
        Box(modifier = Modifier.fillMaxSize().bersaglioRilascio(
            tipo = TipoBersaglio.MAGAZZINO, cella = -1, stato = trascina,
        ))
        // Griglia della pagina corrente; la scelta di una casella ne apre il dettaglio.
        scope.Griglia(paginaViva, perPos, catalogo, trascina, onPreleva) { dettaglio.value = it }
        // Yang del magazzino: aprono il dialogo del denaro.
        if (conDenaro) scope.TargaYangMagazzino(magazzino.yang) { denaroAperto.value = true }
        // With a single page no tabs appear, so nothing here changes pagina.
        if (pagine > 1) {
            // Linguette delle pagine, solo se ce n'è più di una.
            scope.LinguettePagine(pagine, paginaViva, altezza) { pagina.intValue = it }
        }
        // Modifica password: apre il dialogo di cambio.
        scope.TastoLargo(ETICHETTA_CAMBIA_PIN, altezza, spostamento = CAMBIA_PIN_DAL_FONDO) { cambioAperto.value = true }
        // Passes onChiudi directly. This button and the password button share altezza and differ
        // only in spostamento, 37 versus 58.
        scope.TastoLargo(ETICHETTA_CHIUDI, altezza, spostamento = CHIUDI_DAL_FONDO, onClick = onChiudi)
    }
}

// Strumenti del magazzino: si digita la cifra. `Interrompi` chiude; `Deposita` mette
// nel magazzino; `Ritirata` riprende. Mostra due conteggi: quanto hai con te e
// quanto tieni nel magazzino.
internal class DialogoDenaroMagazzinoBody(
    private val nellaBorsa: Long,
    private val nelMagazzino: Long,
    private val quanto: Long,
    private val onDeposita: (Long) -> Unit,
    private val onPreleva: (Long) -> Unit,
    private val onAnnulla: () -> Unit,
    private val testo: MutableState<String>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // Casella della cifra: accetta solo cifre, al massimo 6.
        Box(
            modifier = Modifier.aCoordinate(20, 34, 61, 18),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(R.drawable.ui_param_slot_05),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            val cifrae = stileMetinScala(12, OroChiaro, FontWeight.Bold, TextAlign.Start)
            // An edit that breaks either rule is dropped whole, not trimmed: pasting "12a" leaves
            // the old text. Empty text is kept, and six digits cap input at 999999.
            BasicTextField(
                value = testo.value,
                onValueChange = { nuovo -> if (nuovo.length <= LIMITE_CIFRE && nuovo.all { it.isDigit() }) testo.value = nuovo },
                singleLine = true,
                textStyle = cifrae,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                cursorBrush = SolidColor(OroChiaro),
                modifier = Modifier.aCoordinate(3, 2, 55, 16),
            )
        }
        val piccolo = stileMetinScala(9, Pergamena)
        // The Deposita figure is the bag total and the Ritirata figure is the stored total, each
        // the most that button can move.
        Text(
            text = "Deposita ${formattaYangMagazzino(nellaBorsa)}   Ritirata ${formattaYangMagazzino(nelMagazzino)}",
            style = piccolo,
            maxLines = 1,
            modifier = Modifier.aCoordinate(8, 56, 204, 14),
        )
        // Abilitati/spenti seguono quanto hai davvero da muovere.
        val puoDepositare = quanto > 0 && nellaBorsa > 0
        scope.TastoMedioMagazzino(ETICHETTA_DEPOSITA, 13, DENARO_DLG_TASTI_Y, attivo = puoDepositare) {
            // Clamped to what is carried: quanto 500 with 300 in the bag deposits 300.
            onDeposita(minOf(quanto, nellaBorsa))
        }
        val puoPrelevare = quanto > 0 && nelMagazzino > 0
        scope.TastoMedioMagazzino(ETICHETTA_PRELEVA, 79, DENARO_DLG_TASTI_Y, attivo = puoPrelevare) {
            // Same clamp against the stored total, so a withdrawal never exceeds nelMagazzino.
            onPreleva(minOf(quanto, nelMagazzino))
        }
        // Always enabled, so the dialog can be closed even when nothing can be moved.
        scope.TastoMedioMagazzino("Interrompi", 145, DENARO_DLG_TASTI_Y, attivo = true) { onAnnulla() }
    }
}
