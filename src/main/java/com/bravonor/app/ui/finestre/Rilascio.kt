package com.bravonor.app.ui.finestre

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.bravonor.app.R
import com.bravonor.app.ui.OroChiaro
import com.bravonor.app.ui.Pergamena
import com.bravonor.app.ui.stileMetin
import com.bravonor.game.world.ItemInstance

// Dove rilasci l'oggetto trascinato decide cosa succede. Logica pura (`risolviRilascio`, decisa
// senza UI, cosi' testabile) + `GestoreOggetti` che la applica e mostra la domanda di conferma
// "butta a terra".

/**
 * Cosa fare quando [presa] viene rilasciato su [bersaglio] (null = fuori di tutto). Puro: nessuna
 * UI, solo decisione -> facile da testare e da leggere. [EsitoRilascio.Niente] = rimbalza indietro.
 */
fun risolviRilascio(presa: ItemInPresa, bersaglio: Bersaglio?): EsitoRilascio {
    // On the ground, as outside every target, the whole stack is discarded from its bag cell;
    // ButtaATerra carries only the cell, so from any other grid the item bounces back.
    val aTerra = if (presa.origine == OrigineItem.BORSA) EsitoRilascio.ButtaATerra(presa.cella, presa.item.count)
        else EsitoRilascio.Niente
    // This check comes first because the checks below read bersaglio's fields.
    if (bersaglio == null) return aTerra
    // Sopra una griglia ma fuori dalle sue celle (cella<0) -> rimbalza.
    if (bersaglio.cella < 0 && bersaglio.tipo.eGriglia()) return EsitoRilascio.Niente
    // Stessa cella della stessa griglia d'origine -> nessuna mossa, nessuna conferma.
    if (bersaglio.cella == presa.cella && bersaglio.tipo.stessaGriglia(presa.origine)) {
        return EsitoRilascio.Niente
    }

    // This when is exhaustive over TipoBersaglio, so a new target type will not compile until it
    // gets a branch here.
    return when (bersaglio.tipo) {
        TipoBersaglio.TERRENO -> aTerra
        // Rilascio sulla borsa: riordina (sia da slot equip che da borsa), preleva dal
        // magazzino, oppure dal commercio ritira l'oggetto proposto.
        TipoBersaglio.BORSA -> when (presa.origine) {
            // From EQUIP this is a Sposta that keeps EQUIP as its origin, so the handler can tell
            // unequipping apart from reordering the bag.
            OrigineItem.BORSA, OrigineItem.EQUIP ->
                EsitoRilascio.Sposta(presa.origine, presa.cella, bersaglio.cella)
            OrigineItem.MAGAZZINO -> EsitoRilascio.Preleva(presa.cella, bersaglio.cella)
            // The target bag cell is ignored; only the item's position in the trade matters.
            OrigineItem.COMMERCIO -> EsitoRilascio.TogliDaCommercio(presa.cella)
        }
        // Moving from EQUIP to another EQUIP cell gives Niente, so equipment slots cannot be
        // reordered by dragging.
        TipoBersaglio.EQUIP -> when (presa.origine) {
            OrigineItem.BORSA -> EsitoRilascio.Equipaggia(presa.cella)
            else -> EsitoRilascio.Niente
        }
        // Sul magazzino: la borsa deposita l'oggetto in quello slot; riordinare dentro il
        // magazzino muove l'oggetto da slot a slot.
        TipoBersaglio.MAGAZZINO -> when (presa.origine) {
            OrigineItem.BORSA -> EsitoRilascio.Deposita(presa.cella, bersaglio.cella)
            OrigineItem.MAGAZZINO -> EsitoRilascio.SpostaInMagazzino(presa.cella, bersaglio.cella)
            else -> EsitoRilascio.Niente
        }
        // Sul commercio: la borsa aggiunge l'oggetto allo scambio.
        TipoBersaglio.COMMERCIO -> when (presa.origine) {
            OrigineItem.BORSA -> EsitoRilascio.AggiungiACommercio(presa.cella)
            else -> EsitoRilascio.Niente
        }
        // Sul NOME di un giocatore: avvia uno scambio con lui (solo dalla borsa).
        TipoBersaglio.GIOCATORE -> when (presa.origine) {
            OrigineItem.BORSA -> EsitoRilascio.AvviaCommercio(bersaglio.dato, presa.cella)
            else -> EsitoRilascio.Niente
        }
        // Su un NPC: potenzia l'oggetto offrendolo all'NPC (solo dalla borsa).
        TipoBersaglio.NPC -> when (presa.origine) {
            OrigineItem.BORSA -> EsitoRilascio.Potenzia(bersaglio.dato, presa.cella)
            else -> EsitoRilascio.Niente
        }
    }
}

// Bersagli che sono griglie a celle (lo scambio si registra intero, senza celle).
private fun TipoBersaglio.eGriglia() =
    this == TipoBersaglio.BORSA || this == TipoBersaglio.EQUIP ||
    this == TipoBersaglio.MAGAZZINO

/**
 * TERRENO, GIOCATORE and NPC never count as the same grid, so the same-cell check never blocks
 * them.
 */
private fun TipoBersaglio.stessaGriglia(origine: OrigineItem) = when (this) {
    TipoBersaglio.BORSA -> origine == OrigineItem.BORSA
    TipoBersaglio.EQUIP -> origine == OrigineItem.EQUIP
    TipoBersaglio.MAGAZZINO -> origine == OrigineItem.MAGAZZINO
    TipoBersaglio.COMMERCIO -> origine == OrigineItem.COMMERCIO
    else -> false
}

/**
 * Avvolge l'albero di gioco nel gestore del trascinamento: abilita le icone trascinabili,
 * gestisce lo stato della presa e applica il rilascio, mostrando la conferma di "butta a terra".
 * [content] e' tutto cio' che disegna l'HUD e le finestre.
 */
@Composable
fun GestoreOggetti(
    azioni: AzioniOggetti,
    trascinamento: StatoTrascinamento = statoTrascinamento(),
    nomeOggetto: (ItemInstance) -> String = { "#${it.vnum}" },
    content: @Composable () -> Unit,
) {
    // While this is set, the drag is left unresolved: neither posa nor rimbalza is called until
    // the dialog is answered.
    var buttaATerra: EsitoRilascio.ButtaATerra? by remember { mutableStateOf(null) }
    // The name is computed at drop time and kept, so the dialog text stays the same while it is
    // open.
    var nome by remember { mutableStateOf("") }

    // Applica il rilascio a ogni presa completata. Ri-registra se cambiano le azioni.
    DisposableEffect(trascinamento, azioni) {
        // Every result except ButtaATerra ends the drag right away, either by rimbalza or by
        // calling the action and then posa.
        trascinamento.alRilascio = { presa, bersaglio ->
            when (val esito = risolviRilascio(presa, bersaglio)) {
                EsitoRilascio.Niente -> trascinamento.rimbalza()       // rimbalza: l'oggetto torna li'
                is EsitoRilascio.ButtaATerra -> {                      // chiedi, NON posare ancora
                    nome = nomeOggetto(presa.item)
                    buttaATerra = esito
                }
                is EsitoRilascio.Sposta -> { azioni.onSposta(esito.origine, esito.da, esito.a); trascinamento.posa() }
                is EsitoRilascio.Equipaggia -> { azioni.onEquipaggia(esito.cella); trascinamento.posa() }
                is EsitoRilascio.Deposita -> { azioni.onDeposita(esito.cellaBorsa, esito.cellaMagazzino); trascinamento.posa() }
                is EsitoRilascio.Preleva -> { azioni.onPreleva(esito.cellaMagazzino, esito.cellaBorsa); trascinamento.posa() }
                is EsitoRilascio.SpostaInMagazzino -> { azioni.onSpostaInMagazzino(esito.da, esito.a); trascinamento.posa() }
                is EsitoRilascio.AggiungiACommercio -> { azioni.onAggiungiACommercio(esito.cella); trascinamento.posa() }
                is EsitoRilascio.TogliDaCommercio -> { azioni.onTogliDaCommercio(esito.pos); trascinamento.posa() }
                is EsitoRilascio.AvviaCommercio -> { azioni.onAvviaCommercio(esito.vid, esito.cella); trascinamento.posa() }
                is EsitoRilascio.Potenzia -> { azioni.onPotenzia(esito.vid, esito.cella); trascinamento.posa() }
            }
        }
        // Clearing the callback on dispose, or when the keys change, stops a later drop from
        // reaching outdated azioni.
        onDispose { trascinamento.alRilascio = null }
    }

    // Content is emitted before the dialog, so the confirmation is drawn on top of the HUD.
    ProvidesTrascinamento(trascinamento, content)

    // Conferma "butta a terra": l'oggetto si posa solo dopo il "Si'", altrimenti rimbalza.
    buttaATerra?.let { terra ->
        DialogoConfermaGioco(
            testo = testoButtaATerra(nome, terra.count),
            onSi = remember(azioni, terra, trascinamento) {
                {
                    // Clearing the state first removes the dialog from the composition, whatever
                    // the action does next.
                    buttaATerra = null
                    // The count is the item's full stack count taken at drop time, so "Sì"
                    // discards the whole stack.
                    azioni.onButtaATerra(terra.cella, terra.count)
                    trascinamento.posa()
                }
            },
            onNo = remember(trascinamento) {
                {
                    // Declining leaves no pending discard and sends the item back to its cell.
                    buttaATerra = null
                    trascinamento.rimbalza()
                }
            },
        )
    }
}

/**
 * Installa un [GestoreOggetti] SOLO se un altro non e' gia' presente piu' in alto; altrimenti
 * disegna soltanto [content].
 */
@Composable
fun ConGestoreOggetti(
    azioni: AzioniOggetti,
    nomeOggetto: (ItemInstance) -> String = { "#${it.vnum}" },
    content: @Composable () -> Unit,
) {
    // A nested use reuses the outer drag state and drop handler, so its own azioni and nomeOggetto
    // are ignored.
    if (LocalStatoTrascinamento.current != null) content()
    else GestoreOggetti(azioni, remember { StatoTrascinamento() }, nomeOggetto, content)
}

// "butta a terra?", con il numero di pezzi se l'oggetto e' impilato.
fun testoButtaATerra(nome: String, count: Int) =
    if (count > 1) "Desideri lasciar cadere $nome $count ?" else "Desideri lasciar cadere $nome ?"

// Finestra di conferma con cornice: messaggio + due tasti si/no. Chiuderla cliccando altrove
// equivale a "No".
@Composable
fun DialogoConfermaGioco(testo: String, onSi: () -> Unit, onNo: () -> Unit) {
    // Closing by tapping outside runs onNo, so the item bounces back just as with "No".
    Dialog(onDismissRequest = onNo) {
        Box(Modifier.width(LARGHEZZA_DOMANDA.dp)) {
            // matchParentSize lets the frame take the Column's size without affecting how the Box
            // is measured.
            CorniceBoard(Modifier.matchParentSize())
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    testo, modifier = Modifier.fillMaxWidth(),
                    style = stileMetin(px = 12, colore = Pergamena, allinea = TextAlign.Center),
                )
                Spacer(Modifier.size(14.dp))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Center) {
                    TastoDomanda("Sì.", onSi)
                    Spacer(Modifier.size(18.dp))
                    TastoDomanda("No", onNo)
                }
            }
        }
    }
}

@Composable
private fun TastoDomanda(testo: String, onClick: () -> Unit) {
    // Tasto a misura fissa con lo sfondo ui_middle_button_up; il tocco arriva via pointerInput.
    Box(
        Modifier.size(TASTO_W.dp, TASTO_H.dp)
            .pointerInput(testo) { detectTapGestures(onTap = { onClick() }) },
        contentAlignment = Alignment.Center,
    ) {
        // The label Text carries the meaning, so the background image has no content description.
        Image(painterResource(R.drawable.ui_middle_button_up), contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        Text(testo, style = stileMetin(px = 12, colore = OroChiaro, peso = FontWeight.Bold))
    }
}

// Larghezza della finestra domanda e misure dei tasti.
private const val LARGHEZZA_DOMANDA = 260
/**
 * Two buttons and the spacer take 74 + 18 + 74 = 166 dp, within the 260 - 28 = 232 dp inside the
 * padding.
 */
private const val TASTO_W = 74
private const val TASTO_H = 26
