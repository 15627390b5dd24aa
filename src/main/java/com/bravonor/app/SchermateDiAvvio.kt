/*
 * Holds the app's Compose entry points. PrimeTin2App switches on the AppViewModel's current screen
 * and maps system back to the model's navigation calls. IngressoGioco is a separate path: a launch
 * screen collects host, user, password and slot, or picks the demo, and then shows SchermataGioco.
 * SchermataGioco collects the GiocoViewModel's flows and starts the session. It maps item drags
 * onto server window numbers and draws panels, the bag and an extra message over the game content.
 * Every exit path calls vm.esci() before the caller's own navigation.
 */
package com.bravonor.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bravonor.app.api.Aspetto
import com.bravonor.app.api.Inventario
import com.bravonor.app.api.Render3d
import com.bravonor.app.api.Scheda
import com.bravonor.app.api.hostDiGioco
import com.bravonor.app.game.GiocoViewModel
import com.bravonor.app.game.Impostazioni
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.app.ui.ConfermaGiocoScreen
import com.bravonor.app.ui.GiocoAvvioScreen
import com.bravonor.app.ui.HomeScreen
import com.bravonor.app.ui.InventarioScreen
import com.bravonor.app.ui.LoginScreen
import com.bravonor.app.ui.PannelloImpostazioni
import com.bravonor.app.ui.PannelloPersonaggio
import com.bravonor.app.ui.SchedaScreen
import com.bravonor.app.ui.finestre.AzioniOggetti
import com.bravonor.app.ui.finestre.GestoreOggetti
import com.bravonor.app.ui.finestre.OrigineItem
import com.bravonor.app.ui.finestre.ProvidesTrascinamento
import com.bravonor.app.ui.finestre.StatoTrascinamento
import kotlinx.coroutines.launch

// Finestre del server usate negli spostamenti degli oggetti.
private const val FINESTRA_BORSA = 1
/**
 * Equipment drags use this only as the source window; their target is always the bag window, as
 * mapped in onSposta.
 */
private const val FINESTRA_EQUIP = 2

/**
 * Has two steps. While modo is null the launch screen is shown. Its onReale callback stores the
 * connection data and sets modo last, which swaps in the game screen with the values just written.
 */
@Composable
fun IngressoGioco(onIndietro: () -> Unit) {
    // null = mostro l'AVVIO; altrimenti la modalità scelta ("gioco"/"dimostrazione") e i dati.
    // rememberSaveable: sopravvive a rotazione/cambio tema, senza ripartire ogni volta dall'ingresso.
    val modo = rememberSaveable { mutableStateOf<String?>(null) }
    // Starts from hostDiGioco applied to a fixed name and is replaced by whatever host the launch
    // screen hands to onReale.
    val host = rememberSaveable { mutableStateOf(hostDiGioco("gioco.example")) }
    val utente = rememberSaveable { mutableStateOf("") }
    val slot = rememberSaveable { mutableIntStateOf(0) }
    // La password resta solo in memoria, non viene salvata nello stato.
    val password = remember { mutableStateOf("") }
    if (modo.value == null) {
        GiocoAvvioScreen(
            onReale = { h, u, p, i -> host.value = h; utente.value = u; password.value = p; slot.intValue = i; modo.value = "gioco" },
            onIndietro = onIndietro,
            onDimostrazione = { modo.value = "dimostrazione" })
    } else {
        // The password is cleared so it does not outlive the game screen, while host, user and
        // slot stay saved for the next entry. As with the game's own exit, the view model leaves
        // the game first.
        val vm: GiocoViewModel = viewModel()
        BackHandler { vm.esci(); password.value = ""; modo.value = null }   // dal gioco si torna alla scelta, non si esce
        // In demo mode the stored host, user, password and slot are still passed, but
        // SchermataGioco's start effect ignores them and calls vm.dimostrazione().
        SchermataGioco(dimostrazione = modo.value == "dimostrazione", host = host.value, utente = utente.value,
            password = password.value, slot = slot.intValue, vm = vm)
    }
}

/**
 * Every parameter except dimostrazione has a default, so the demo path needs only the mode.
 * Callers pass vm so that their own back handler calls esci() on the same view model this screen
 * drives.
 */
@Composable
fun SchermataGioco(dimostrazione: Boolean, host: String = hostDiGioco("gioco.example"), utente: String = "", password: String = "", slot: Int = 0,
                   nomePg: String? = null, job: Int = 0,
                   render3d: Render3d? = null,
                   aspetto: Aspetto? = null,
                   scheda: Scheda? = null,
                   onEsci: () -> Unit = {}, vm: GiocoViewModel = viewModel()) {
    // The State objects themselves are kept, not just their values, because
    // SchermataGiocoContenuto receives them and reads them itself; stato is the delegated value
    // used by the character panel.
    val statoState = vm.stato.collectAsState()
    val stato by statoState
    val muriState = vm.muri.collectAsState()
    val navState = vm.nav.collectAsState()
    val ctx = LocalContext.current
    // The bag, its loading flag and the extra message are each held as a State object so the
    // top-level apriBorsa can be given them from its coroutine. The delegated vars read and write
    // the same state.
    val borsaState = remember { mutableStateOf<Inventario?>(null) }
    var borsa by borsaState
    val borsaInCorsoState = remember { mutableStateOf(false) }
    var borsaInCorso by borsaInCorsoState
    val messaggioExtraState = remember { mutableStateOf<String?>(null) }
    var messaggioExtra by messaggioExtraState
    val scope = rememberCoroutineScope()
    // Built once per composition from the current context; its attaccoSuSelezione value is the key
    // of the effect below.
    val imp = remember { Impostazioni(ctx) }
    val impostazioniApertoState = remember { mutableStateOf(false) }
    var impostazioniAperte by impostazioniApertoState
    val personaggioApertoState = remember { mutableStateOf(false) }
    var personaggioAperto by personaggioApertoState
    val inventarioGiocoApertoState = remember { mutableStateOf(false) }
    var inventarioGiocoAperto by inventarioGiocoApertoState

    // Catalogo degli oggetti, per mostrarne i nomi.
    val catalogoState = produceState<ManifestItem?>(null) { value = ManifestItem.carica(ctx) }
    // Null until loading finishes; meanwhile, and for vnums the catalog lacks, item names fall
    // back to "#" plus the vnum.
    val catalogo by catalogoState

    // Carica la borsa del personaggio una sola volta per richiesta.
    val apriBorsa: (() -> Unit)? = if (scheda != null) {
        {
            // The flag is set before launching, so a second tap during a load does nothing. It is
            // handed to apriBorsa as borsaInCorsoState.
            if (!borsaInCorso) {
                borsaInCorso = true
                messaggioExtra = null
                // Fully qualified because the local val apriBorsa shadows the top-level function
                // of the same name.
                scope.launch { com.bravonor.app.apriBorsa(ctx, scheda, borsaState, messaggioExtraState, borsaInCorsoState) }
            }
        }
    } else null

    // Defaults to true and survives recreation; it is passed to SchermataGiocoContenuto.
    val in3dState = rememberSaveable { mutableStateOf(true) }

    // Avvia la dimostrazione o entra nel server scelto; riparte solo se cambiano modo, utente o personaggio.
    LaunchedEffect(dimostrazione, utente, nomePg) {
        if (dimostrazione) vm.dimostrazione() else vm.entra(host, utente, password, slot, nomePg, job)
    }
    // Porta nel gioco la preferenza di attacco su selezione.
    LaunchedEffect(imp.attaccoSuSelezione) { vm.attaccoSuSelezione = imp.attaccoSuSelezione }

    // Shared exit, passed both to the game content and to the settings panel's exit action.
    val esci = { vm.esci(); onEsci() }

    // Drag & drop degli oggetti condiviso da tutte le finestre del gioco.
    val dnd = remember { StatoTrascinamento() }
    // Keyed on vm so that a different view model gets fresh callbacks instead of lambdas still
    // bound to the old one.
    val azioni = remember(vm) {
        AzioniOggetti(
            onSposta = { origine, da, a -> when (origine) {
                // Bag moves stay in window 1. For example, dragging bag slot 3 to slot 7 sends
                // spostaOggetto(1, 3, 1, 7).
                OrigineItem.BORSA -> vm.spostaOggetto(FINESTRA_BORSA, da, FINESTRA_BORSA, a)
                // An equipped item dragged to slot 5 sends spostaOggetto(2, from, 1, 5), so it
                // always lands in the bag.
                OrigineItem.EQUIP -> vm.spostaOggetto(FINESTRA_EQUIP, da, FINESTRA_BORSA, a)
                // Storage has its own call that takes only the two slots, with no window numbers.
                OrigineItem.MAGAZZINO -> vm.spostaInMagazzino(da, a)
                // Drags that start in the trade window produce no move here.
                OrigineItem.COMMERCIO -> {}
            } },
            onEquipaggia = vm::equipaggia,
            onButtaATerra = { i, j -> vm.buttaATerra(i, j) },
            onDeposita = { i, j -> vm.deposita(FINESTRA_BORSA, i, j) },
            onPreleva = { i, j -> vm.preleva(i, j) },
            onSpostaInMagazzino = vm::spostaInMagazzino,
            onAggiungiACommercio = vm::offriOggetto,
            onTogliDaCommercio = vm::ritiraOggetto,
            onAvviaCommercio = { n, p -> vm.avviaCommercio(n, p) },
            onPotenzia = { i, j -> vm.apriPotenziamento(i, j) },
        )
    }
    ProvidesTrascinamento(dnd) {
        GestoreOggetti(
            azioni = azioni,
            trascinamento = dnd,
            nomeOggetto = { item -> catalogo?.voce(item.vnum)?.nome ?: "#${item.vnum}" },
        ) {
            // Contenuto del gioco: sta DENTRO il GestoreOggetti, così le finestre degli oggetti
            // raccolgono il trascinamento dal provider.
            Box(Modifier.fillMaxSize()) {
                // Receives the panel open-flag states as well as the data states; the overlays
                // composed below read those same flags.
                SchermataGiocoContenuto(vm, esci, in3dState, render3d, aspetto, imp, dnd, statoState, navState,
                    inventarioGiocoApertoState, impostazioniApertoState, personaggioApertoState, muriState, azioni,
                    catalogoState)
            }
        }
    }

    // The overlays are composed after the game content, so they draw on top of it. Each one
    // registers its own BackHandler. The most recently composed handler takes priority, so back
    // closes an open panel before the caller's handler can leave the game.
    if (personaggioAperto) {
        BackHandler { personaggioAperto = false }
        PannelloPersonaggio(stato, scheda, onChiudi = { personaggioAperto = false })
    }
    if (impostazioniAperte) {
        BackHandler { impostazioniAperte = false }
        PannelloImpostazioni(imp,
            onChiudi = { impostazioniAperte = false },
            onEsciDalGioco = { impostazioniAperte = false; esci() })
    }

    // Copied into a local so the smart cast to non-null holds; a delegated var cannot be smart
    // cast.
    val inv = borsa
    if (inv != null) {
        // The bag overlay appears only when a sheet exists, because InventarioScreen takes the
        // sheet too.
        if (scheda != null) {
            BackHandler { borsa = null }
            Surface(Modifier.fillMaxSize()) {
                InventarioScreen(inv, scheda,
                    onIndietro = { borsa = null },
                    puoGirare = false)
            }
        }
    }
    // The same local-copy pattern as above. The message sits at the bottom centre, padded clear of
    // the system bars.
    val messaggio = messaggioExtra
    if (messaggio != null) Box(Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter) {
        Text(messaggio,
            modifier = Modifier.systemBarsPadding().padding(24.dp),
            color = Color.White)
    }
}

/**
 * Dispatches on the model's current screen. The sheet, inventory and game screens each register a
 * BackHandler, and every back action goes through the model rather than popping a stack.
 */
@Composable
fun PrimeTin2App(model: AppViewModel = viewModel()) {
    val schermata = model.schermata
    when (schermata) {
        is Schermata.Login -> LoginScreen(model.inCorso, model.errore, onLogin = model::login)
        is Schermata.Caricamento -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        is Schermata.Home -> HomeScreen(schermata.dati, model.errore, { server, i -> model.apriScheda(server, i) }, model::caricaHome, model::logout)
        is Schermata.SchedaPg -> {
            BackHandler { model.tornaAllaHome() }
            SchedaScreen(schermata.dati, onIndietro = model::tornaAllaHome,
                onInventario =model::apriInventario,
                onGioca = model::entraInGioco)
        }
        is Schermata.InventarioPg -> {
            BackHandler { model.tornaAllaScheda() }
            InventarioScreen(schermata.dati, schermata.scheda.dati, onIndietro = model::tornaAllaScheda,
                onGira = model::ricaricaInventario)
        }
        is Schermata.Gioco -> {
            // Back leaves the game like the game's own exit: the view model first, then the sheet.
            val vm: GiocoViewModel = viewModel()
            BackHandler { vm.esci(); model.tornaAllaScheda() }
            val pgId = schermata.scheda.id
            // Keyed on the character id, so entering with another character re-reads the session
            // password. While no password is known, the confirmation screen asks for one; its
            // onEntra stores it in the model and here, which switches to the game.
            val password = remember(pgId) { mutableStateOf(model.passwordDiSessione ?: "") }
            if (password.value.isEmpty()) {
                ConfermaGiocoScreen(
                    nomePg = schermata.scheda.nome,
                    livello = schermata.scheda.livello,
                    account = schermata.account,
                    onEntra = { model.ricordaPasswordDiGioco(it); password.value = it },
                    onIndietro = model::tornaAllaScheda)
            } else {
                // No host or slot is passed, so the hostDiGioco default and slot 0 are used; the
                // character name and job from the sheet select who enters.
                SchermataGioco(
                    dimostrazione = false,
                    utente = schermata.account,
                    password = password.value,
                    nomePg = schermata.scheda.nome,
                    job = schermata.scheda.job,
                    render3d = schermata.scheda.render3d,
                    aspetto = schermata.scheda.aspetto,
                    scheda = schermata.scheda,
                    onEsci = model::tornaAllaScheda, vm = vm)
            }
        }
    }
}
