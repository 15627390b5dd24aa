/*
 * Draws the blacksmith refine window in Compose: the source item slot, the result slot, one row
 * per required material, then the success chance, the cost and the Ok and Interrompi buttons, all
 * placed at fixed coordinates under a UI scale raised by 1.2. FinestraFabbro picks what to show.
 * When esito is set it shows an outcome dialog; otherwise it shows the window only if the
 * RefineView is open with a positive chance. It owns two states that it hands through
 * FinestraFabbroCornice to FinestraFabbroBody: a confirmation flag, which the Ok button sets to
 * open a warning dialog chosen by recipe type, and the vnum of the last tapped slot, which opens
 * an item tooltip. The refine request reaches the caller through onPotenzia, called either
 * straight from Ok or from the dialog's accept.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import coil.compose.AsyncImage

import com.bravonor.app.api.suServer
import com.bravonor.app.R
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.app.ui.TooltipItem
import com.bravonor.app.ui.OroChiaro
import com.bravonor.app.ui.Pergamena
import com.bravonor.app.ui.RossoErrore
import com.bravonor.app.ui.stileMetinScala
import com.bravonor.app.ui.TipBordo
import com.bravonor.app.ui.TipNegativo
import com.bravonor.app.ui.TipSfondo
import com.bravonor.app.ui.VerdeBonus
import com.bravonor.game.world.ItemInstance
import com.bravonor.game.world.MaterialeRefine
import com.bravonor.game.world.RefineView

/**
 * Finestra del fabbro: slot dell'oggetto e del risultato più la tabella dei
 * materiali necessari, disposti a coordinate assolute. Icone e nomi vengono
 * dal manifest via [ManifestItem.voce]; al tocco di una casella si apre il
 * tooltip dell'oggetto (un [ItemInstance] sintetico via [dettaglioDaItem]).
 */
private const val FABBRO_W = 250

/**
 * Side of every item slot, used for both the width and the height of CasellaRefine.
 */
private const val CELLA_FABBRO = 32

private const val SLOT_ORIG_X = 20

private const val SLOT_RIS_X = 88

private const val SLOT_Y = 42

private const val FRECCIA_X = 58

private const val FRECCIA_W = 24

private const val NOME_X = 128

private const val NOME_W = 110

private const val MAT_Y = 92

private const val MAT_SLOT_X = 15

private const val MAT_BOARD_X = 50

private const val MAT_BOARD_W = 185

/**
 * The board is 20 high against a 32-high slot, which is why RigaMateriale shifts it down by 6 ((32
 * - 20) / 2) to centre it on the slot.
 */
private const val MAT_BOARD_H = 20

/**
 * Vertical step between material rows; it also enters the window height, so each extra material
 * makes the window 34 units taller.
 */
private const val MAT_PASSO = 34

private const val TASTO_W = 61

private const val TASTO_H = 21

/**
 * Misure della coda della finestra: probabilità e tasti si ancorano al fondo,
 * che dipende da quanti materiali ha la ricetta.
 */
private const val CODA_H = 77

/**
 * Offsets measured up from the bottom edge (altezza), so this text and the buttons follow the
 * window as it grows with the recipe.
 */
private const val PROB_DAL_FONDO = 70

private const val TASTI_DAL_FONDO = 35

/** Tipi di ricetta (`RefineView.tipo`) che chiedono un avviso a parte. */
private const val TIPO_SCROLL = 2

private const val TIPO_HYUNIRON = 3

private const val TIPO_MUSIN = 5

/**
 * Multiplier applied to the inherited UI scale for this window only.
 */
private const val INGRANDIMENTO_FABBRO = 1.2f

@Composable
fun FinestraFabbro(
    refine: RefineView,
    item: ManifestItem?,
    yang: Long,
    onPotenzia: (cella: Int, tipo: Int) -> Unit,
    onAnnulla: () -> Unit,
    vnumOrigine: Int = 0,
    posseduti: (vnum: Int) -> Int = { 0 },
    esito: EsitoRefine? = null,
    onChiudi: () -> Unit = {},
) {
    // The outcome check runs before the open check, so the result dialog still appears after the
    // RefineView has closed.
    if (esito != null) {
        TargaEsito(esito, onChiudi)
        return
    }
    val apertura = refine.takeIf { it.aperto } ?: return
    // A chance of zero or less hides the whole window, not just the Ok button.
    if (apertura.probabilita <= 0) return
    // Keyed on cella and tipo, so a new refine request starts with the confirmation dialog closed.
    val conferma = remember(apertura.cella, apertura.tipo) { mutableStateOf(false) }
    var richiestaConferma by conferma
    val suggerimento = remember { mutableStateOf<Int?>(null) }
    var tooltipVnum by suggerimento
    // Height grows with the material count, e.g. 3 materials give 161 + 8 + 34 * 3 = 271, which
    // puts the chance text at 201 and the buttons at 236.
    val h = 161 + 8 + MAT_PASSO * apertura.materiali.size
    val scala = LocalScalaUi.current
    // Reads the current UI scale and renders the frame at that scale times 1.2, e.g. 1.0 becomes
    // 1.2.
    ConScalaUi(scala * INGRANDIMENTO_FABBRO) {
    // The frame object is built and invoked at once through its operator invoke; conferma and
    // suggerimento are passed as the MutableState objects themselves, so writes in the body reach
    // this function.
    FinestraFabbroCornice(h, onAnnulla, vnumOrigine, item, apertura, yang, onPotenzia, conferma, suggerimento, posseduti)()
    }

    if (richiestaConferma) {
        // Type 2 gets the downgrade warning and type 3 gets its own two-line bonus warning; every
        // other type gets the destruction warning followed by the shared "continue?" line.
        val (riga1, riga2) =
            when (apertura.tipo) {
                TIPO_SCROLL -> DOWN_GRADE_WARNING to WARNING2
                TIPO_HYUNIRON ->
                    DESTROY_BONUS_1 to
                        DESTROY_BONUS_2
                else -> DESTROY_WARNING to WARNING2
            }
        // Accept clears the flag before calling onPotenzia, so the dialog closes even if the
        // caller starts a new refine; dismissing only clears the flag.
        DialogoDomanda(
            riga1,
            riga2,
            onAccetta = {
                richiestaConferma = false
                onPotenzia(apertura.cella, apertura.tipo)
            },
            onAnnulla = { richiestaConferma = false },
        )
    }

    // Tooltip dell'oggetto toccato, chiuso rimettendo il vnum a null.
    tooltipVnum?.let { v ->
        val dettaglio = dettaglioDaItem(ItemInstance(v, 1), item)
        // The tooltip is built from a synthetic ItemInstance of the tapped vnum with count 1, and
        // closing it sets the vnum back to null.
        TooltipItem(dettaglio, onChiudi = { tooltipVnum = null })
    }
}

/** Esito del miglioramento, chiuso con "Ok" o toccando fuori dal dialogo. */
@Composable
private fun TargaEsito(esito: EsitoRefine, onChiudi: () -> Unit) {
    Dialog(onDismissRequest = onChiudi) {
        Column(
            modifier =
                Modifier
                    .width(260.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(TipSfondo)
                    .border(1.dp, TipBordo, RoundedCornerShape(2.dp))
                    .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Any outcome other than RIUSCITO gets the failure text in the negative colour.
            Text(
                text = if (esito == EsitoRefine.RIUSCITO) REFINE_SUCCESS else REFINE_FAILURE,
                style = stileMetinScala(12, if (esito == EsitoRefine.RIUSCITO) OroChiaro else TipNegativo, FontWeight.Bold, TextAlign.Center),
            )
            Box(Modifier.padding(top = 12.dp)) { TastoTesto("Ok", true, onChiudi) }
        }
    }
}

/** Casella di un oggetto; il tocco conta solo se la casella ha un vnum. */
@Composable
internal fun BoxScope.CasellaRefine(
    x: Int,
    y: Int,
    vnum: Int,
    item: ManifestItem?,
    onTocco: () -> Unit,
) {
    // The tap detector is keyed on vnum and restarts when the slot's item changes; taps on an
    // empty slot (vnum 0) are ignored.
    Box(
        modifier = Modifier.aCoordinate(x, y, CELLA_FABBRO, CELLA_FABBRO).pointerInput(vnum) { detectTapGestures(onTap = { if (vnum != 0) onTocco() }) },
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.slot_base),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize(),
        )
        // The icon is drawn only when the catalog has an entry for the vnum with a non-empty icon
        // path; otherwise only the empty slot background shows.
        item?.voce(vnum)?.icona?.takeIf { it.isNotEmpty() }?.let {
            // The icon path is appended to the fixed resource host string, and the result goes
            // through suServer before Coil loads it.
            AsyncImage(model = suServer("https://risorse-gioco.example$it"),
                contentDescription = item?.nome(vnum),
                contentScale = ContentScale.FillBounds,
                modifier = Modifier.fillMaxSize())
        }
    }
}

/** Riga di un materiale: casella, nome con quantità richiesta e quantità
 * disponibile, in verde se basta e in rosso se manca. */
@Composable
internal fun BoxScope.RigaMateriale(
    y: Int,
    refine: MaterialeRefine,
    item: ManifestItem?,
    disponibili: Int,
    onTocco: () -> Unit,
) {
    CasellaRefine(MAT_SLOT_X, y, refine.vnum, item, onTocco)
    Box(
        modifier =
            Modifier.aCoordinate(MAT_BOARD_X, y + 6, MAT_BOARD_W, MAT_BOARD_H)
                .clip(RoundedCornerShape(2.dp))
                .background(TipSfondo)
                .border(1.dp, TipBordo, RoundedCornerShape(2.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Without a catalog name the row falls back to "#" plus the vnum, e.g. "#27001".
        val nome = item?.nome(refine.vnum) ?: "#${refine.vnum}"
        // The required count is padded to two digits, e.g. count 5 shows "Name x 05" and count 12
        // shows "Name x 12".
        Text(
            text = "%s x %02d".format(nome, refine.count),
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp),
            maxLines = 1,
            style = stileMetinScala(9, Pergamena, FontWeight.Normal),
        )
        // Green only when the owned quantity covers the requirement, e.g. 3 owned against 5 needed
        // shows red.
        Text(
            text = disponibili.toString(),
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp),
            maxLines = 1,
            style = stileMetinScala(9, if (disponibili >= refine.count) VerdeBonus else RossoErrore, FontWeight.Bold),
        )
    }
}

@Composable
internal fun BoxScope.TastoFabbro(
    testo: String,
    x: Int,
    y: Int,
    onClick: () -> Unit,
) {
    // Gesture detection is keyed on the label, so a button keeps its first onClick while its text
    // stays the same.
    Box(modifier = Modifier.aCoordinate(x, y, TASTO_W, TASTO_H).pointerInput(testo) { detectTapGestures(onTap = { onClick() }) }, contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.ui_middle_button_up),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize(),
        )
        Text(text = testo, maxLines = 1, style = stileMetinScala(12, OroChiaro, FontWeight.Bold))
    }
}

/** Dialogo di conferma con due righe di testo e i tasti "Ok" e "Interrompi". */
@Composable
private fun DialogoDomanda(
    riga1: String,
    riga2: String,
    onAccetta: () -> Unit,
    onAnnulla: () -> Unit,
) {
    // Tapping outside the dialog behaves like Interrompi, since both call onAnnulla.
    Dialog(onDismissRequest = onAnnulla) {
        Column(
            modifier =
                Modifier
                    .width(280.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(TipSfondo)
                    .border(1.dp, TipBordo, RoundedCornerShape(2.dp))
                    .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = riga1, style = stileMetinScala(12, Pergamena, FontWeight.Normal, TextAlign.Center))
            Text(text = riga2, modifier = Modifier.padding(top = 4.dp), style = stileMetinScala(12, Pergamena, FontWeight.Normal, TextAlign.Center))
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                TastoTesto("Ok", true, onAccetta)
                TastoTesto("Interrompi", true, onAnnulla)
            }
        }
    }
}

/** Messaggi dell'esito del miglioramento. */
private const val REFINE_FAILURE = "Hai fallito."

private const val REFINE_SUCCESS = "Il miglioramento e' riuscito con successo."

/** Avvisi di conferma per tipo di ricetta. */
private const val DESTROY_WARNING = "L'oggetto potrebbe essere distrutto durante il miglioramento."

private const val DOWN_GRADE_WARNING = "L'oggetto durante il miglioramento potrebbe peggiorare."

private const val DESTROY_BONUS_1 = "Questo aumenta la possibilita' di successo del miglioramento,"

private const val DESTROY_BONUS_2 = "ma in caso di fallimento l'oggetto sara' distrutto. Desideri continuare?"

/**
 * Second line shared by every recipe type except type 3, which brings its own second line.
 */
private const val WARNING2 = "Desideri continuare?"

/**
 * Holds every input of the window so it can be rendered as a single invocable object; the
 * confirmation flag and tooltip vnum are the caller's MutableState instances, not copies.
 */
internal class FinestraFabbroCornice(
    val altezza: Int,
    val onAnnulla: () -> Unit,
    val vnumOrigine: Int,
    val catalogo: ManifestItem?,
    val refine: RefineView,
    val yang: Long,
    val onPotenzia: (Int, Int) -> Unit,
    val chiede: MutableState<Boolean>,
    val dettaglio: MutableState<Int?>,
    val posseduti: (Int) -> Int
) {
    @Composable
    operator fun invoke() {
        // Opens a client window titled "Miglioramenti" FABBRO_W wide and altezza high, whose close
        // action is onAnnulla.
        FinestraClient("Miglioramenti", FABBRO_W, altezza, onAnnulla, 12, 60) {
            // The window content's receiver (this) is passed as the BoxScope that aCoordinate
            // positions its children in.
            FinestraFabbroBody(
                vnumOrigine, catalogo, refine, altezza, yang, onPotenzia, chiede, onAnnulla, dettaglio, posseduti
            )(this)
        }
    }
}

/**
 * Lays out the window's children at absolute coordinates; its taps write into the shared
 * MutableStates instead of opening anything directly.
 */
internal class FinestraFabbroBody(
    val vnumOrigine: Int,
    val catalogo: ManifestItem?,
    val refine: RefineView,
    val altezza: Int,
    val yang: Long,
    val onPotenzia: (Int, Int) -> Unit,
    val chiede: MutableState<Boolean>,
    val onAnnulla: () -> Unit,
    val dettaglio: MutableState<Int?>,
    val posseduti: (Int) -> Int
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        with(scope) {
            // Tapping a slot writes its vnum into dettaglio, which makes FinestraFabbro show the
            // tooltip.
            CasellaRefine(SLOT_ORIG_X, SLOT_Y, vnumOrigine, catalogo) { dettaglio.value = vnumOrigine }
            Text(
                "\u2192",
                modifier = Modifier.aCoordinate(FRECCIA_X, 50, FRECCIA_W, 20),
                style = stileMetinScala(12, OroChiaro, FontWeight.Bold, TextAlign.Center)
            )
            CasellaRefine(SLOT_RIS_X, SLOT_Y, refine.vnumRisultato, catalogo) { dettaglio.value = refine.vnumRisultato }
            // The result name may wrap onto two lines inside the 110 by 32 area to the right of
            // the result slot.
            Text(
                catalogo?.nome(refine.vnumRisultato) ?: "#" + refine.vnumRisultato,
                modifier = Modifier.aCoordinate(NOME_X, SLOT_Y, NOME_W, 32),
                maxLines = 2,
                style = stileMetinScala(9, OroChiaro, FontWeight.Bold)
            )
            // Row y is index * 34 + 92, e.g. rows at 92, 126 and 160 for three materials; the
            // owned count comes from the posseduti callback for each vnum.
            refine.materiali.forEachIndexed { indice, materiale ->
                RigaMateriale(indice * MAT_PASSO + MAT_Y, materiale, catalogo, posseduti(materiale.vnum)) {
                    dettaglio.value = materiale.vnum
                }
            }
            Text(
                "Possibilita' di successo: " + refine.probabilita + "%",
                modifier = Modifier.aCoordinate(0, altezza - PROB_DAL_FONDO, FABBRO_W, 16),
                maxLines = 1,
                style = stileMetinScala(12, Pergamena, FontWeight.Normal, TextAlign.Center)
            )
            // The cost sits 16 units below the chance line and turns red when the held yang is
            // below the cost, e.g. 900 held against a cost of 1000.
            Text(
                "Costo del miglioramento: " + yangConPunti(refine.costo) + " Yang",
                modifier = Modifier.aCoordinate(0, altezza - 54, FABBRO_W, 16),
                maxLines = 1,
                style = stileMetinScala(
                    12,
                    if (yang >= refine.costo) Pergamena else RossoErrore,
                    FontWeight.Normal,
                    TextAlign.Center
                )
            )
            // Each button is 61 wide, so Ok spans 60 to 121 and Interrompi spans 130 to 191.
            TastoFabbro("Ok", 60, altezza - TASTI_DAL_FONDO) {
                // Ask for confirmation unless success is certain or the refine is of type 5
                if (refine.probabilita != 100 && refine.tipo != TIPO_MUSIN) {
                    // Sets the flag shared with FinestraFabbro, so onPotenzia runs later from the
                    // dialog's accept instead of here.
                    chiede.value = true
                } else {
                    onPotenzia(refine.cella, refine.tipo)
                }
            }
            // Interrompi closes the window through the same onAnnulla as the frame's own close
            // action.
            TastoFabbro("Interrompi", 130, altezza - TASTI_DAL_FONDO, onAnnulla)
        }
    }
}
