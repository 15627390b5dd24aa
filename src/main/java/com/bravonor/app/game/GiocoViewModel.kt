package com.bravonor.app.game

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravonor.game.net.GameSession
import com.bravonor.game.world.Danno
import com.bravonor.game.world.Maps
import com.bravonor.game.world.NavGrid
import com.bravonor.game.world.WorldState
import com.bravonor.game.world.Windows
import com.bravonor.game.net.ClientClock
import com.bravonor.game.net.LocalMover
import com.bravonor.game.world.MondoFinto
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Collega il client di rete (su un thread di IO) all'interfaccia e ridisegna
 * a ~30 Hz. I comandi dell'interfaccia arrivano su una coda che svuota solo
 * il ciclo di gioco, dalla stessa coroutine della rete: così il client non si
 * tocca mai da due thread.
 */
class GiocoViewModel(application: Application) : AndroidViewModel(application) {

    private val _stato = MutableStateFlow(StatoGioco())
    val stato: StateFlow<StatoGioco> = _stato.asStateFlow()

    /** Pareti per il disegno della minimappa (null senza griglia). */
    private val _muri = MutableStateFlow<MappaMuri?>(null)
    val muri: StateFlow<MappaMuri?> = _muri.asStateFlow()

    /** Griglia della mappa corrente: se non c'è, si va in linea retta. */
    private val _nav = MutableStateFlow<NavGrid?>(null)
    val nav: StateFlow<NavGrid?> = _nav.asStateFlow()

    private var ciclo: Job? = null
    @Volatile private var generazione = 0
    @Volatile private var inCorso = false
    private var sessione: GameSession? = null

    /** Cella della borsa da offrire appena lo scambio proposto diventa
        attivo (-1: nessuna). */
    private var cellaDaOffrire = -1
    @Volatile
    private var mieiColpi = 0

    /** Comandi dell'interfaccia, svuotati solo dal ciclo di gioco. */
    private val comandi = ArrayDeque<Comando>()

    /** Danni da mostrare, passati dal ciclo di gioco all'interfaccia. */
    private val danni = ConcurrentLinkedQueue<Danno>()

    /** Se attivo, il ciclo colpisce in automatico il mostro selezionato. */
    @Volatile
    var attaccoSuSelezione = true

    /** Modalità dimostrazione senza rete: un mondo finto attorno a un punto
        fisso, con il movimento calcolato in locale. */
    fun dimostrazione() {
        if (inCorso) return
        inCorso = true
        generazione++
        ciclo = viewModelScope.launch(Dispatchers.IO) {
            val mondo = WorldState().apply { myVid = 1 }
            val orologio = ClientClock()
            orologio.sync(0)
            val mover = LocalMover(orologio)
            mover.inizializza(473_855, 976_852, System.currentTimeMillis())
            val finto = MondoFinto(mondo, 473_855f, 976_852f)
            finto.popola()
            val mappa = Maps.nameAt(473_855f, 976_852f)
            val griglia = caricaGrigliaDaAsset(mappa)
            val percorso = ArrayDeque<FloatArray>()
            var pubblicato = 0L
            _stato.update { it.copy(
                fase = Fase.IN_GIOCO,
                nomePg = "dimostrazione", vid = 1,
                hp = 850, hpMax = 1000, sp = 300, spMax = 400,
                vigore = 700, vigoreMax = 1000, livello = 42,
                mappa = mappa,
                conGriglia = griglia != null) }
            while (isActive) {
                val adesso = System.currentTimeMillis()
                while (true) {
                    // One command per lock, so the interface can keep enqueuing while the loop
                    // runs a command.
                    val c = synchronized(comandi) { if (comandi.isEmpty()) null else comandi.removeFirst() }
                    if (c == null) break
                    when (c) {
                        is Comando.VaiA -> {
                            percorso.clear()
                            val via = griglia?.findPath(mover.x, mover.y, c.x, c.y)
                            if (!via.isNullOrEmpty()) {
                                percorso.addAll(via)
                                // The first waypoint starts at once; the rest are taken one by one
                                // when the mover stops.
                                val p = percorso.removeFirst()
                                mover.vaiA(p[0], p[1], adesso)
                            } else mover.vaiA(c.x, c.y, adesso)
                        }
                        is Comando.Fermati -> { percorso.clear(); mover.fermati(adesso) }
                        is Comando.Chat -> aggiungiLog("(dimostrazione) direi: ${c.testo}")
                        // La demo esegue i comandi di movimento, annota alcuni
                        // comandi nel registro e ignora il resto.
                        is Comando.Bersaglia -> {}
                        is Comando.Raccogli -> aggiungiLog("(dimostrazione) raccoglierei ${c.vid}")
                        is Comando.Interagisci -> aggiungiLog("(dimostrazione) parlerei con ${c.vid}")
                        is Comando.Compra -> {}
                        is Comando.Vendi -> {}
                        is Comando.ChiudiNegozio -> {}
                        is Comando.RispostaQuest -> {}
                        is Comando.ChiudiQuest -> {}
                        is Comando.UsaOggetto -> {}
                        is Comando.SpostaOggetto -> {}
                        is Comando.ButtaOggetto -> {}
                        is Comando.PorgiOggetto -> {}
                        is Comando.PinMagazzino -> {}
                        is Comando.Deposita -> {}
                        is Comando.Preleva -> {}
                        is Comando.SpostaInMagazzino -> {}
                        is Comando.ChiudiMagazzino -> {}
                        is Comando.ProponiScambio -> {}
                        is Comando.OffriOggetto -> {}
                        is Comando.RitiraOggetto -> {}
                        is Comando.OffriYang -> {}
                        is Comando.AccettaScambio -> {}
                        is Comando.AnnullaScambio -> {}
                        is Comando.ConsumaEsitoCommercio -> {}
                        is Comando.Potenzia -> {}
                        is Comando.AnnullaPotenziamento -> {}
                    }
                }
                mover.update(adesso)
                if (!mover.inCammino && percorso.isNotEmpty()) {
                    val p = percorso.removeFirst()
                    mover.vaiA(p[0], p[1], adesso)
                }
                finto.tick(adesso)
                if (adesso - pubblicato >= INTERVALLO_DISEGNO_MS) {
                    _stato.update { st -> st.copy(
                        x = mover.x, y = mover.y, inCammino = mover.inCammino,
                        rotazione = mover.rotazione, metaX = mover.destX, metaY = mover.destY,
                        entita = mondo.snapshot(adesso).filter { it.vid != 1 }) }
                    pubblicato = adesso
                }
                // The loop wakes about every 8 ms; publishing is still limited to
                // INTERVALLO_DISEGNO_MS.
                delay(8)
            }
        }
    }

    /** Si collega a [host], entra col personaggio dello [slot] e avvia il ciclo di gioco. */
    fun entra(host: String, utente: String, password: String, slot: Int, nomePg: String? = null,
              job: Int = 0) {
        // Ignored while a session or demo is running; only esci() or the end of the coroutine
        // clears inCorso.
        if (inCorso) return
        inCorso = true
        generazione++
        val mia = generazione

        // A fresh StatoGioco drops the log and fields of any previous session; the race is clamped
        // to 0..3, e.g. 7 becomes 3.
        _stato.value = StatoGioco(fase = Fase.CONNESSIONE,
            messaggio = "Connessione a $host...", razza = job.coerceIn(0, 3))

        // Se la sessione viene chiusa dall'esterno, si esce dal gioco.
        SessioneViva.registraChiusura { esci() }
        SessioneService.avvia(getApplication(), nomePg ?: utente)

        ciclo = viewModelScope.launch(Dispatchers.IO) {
            val s = GameSession(log = { aggiungiLog(it) })
            sessione = s
            try {
                val auth = s.authenticate(host, PORTA_AUTH, utente, password)
                _stato.update { it.copy(messaggio = "Autenticato, entro in gioco...") }
                val entrato = s.enterGame(host, PORTA_GIOCO, utente, auth, slot, nomePg)
                caricaGriglia(s, entrato.x, entrato.y)
                // Without an explicit name, the slot's name is used, or an empty string if no slot
                // has that index.
                val pg = nomePg ?: entrato.slots.firstOrNull { it.index == slot }?.name.orEmpty()
                _stato.update { it.copy(fase = Fase.IN_GIOCO, messaggio = "",
                    nomePg = pg) }
                // Il nome vero del personaggio anche nella notifica.
                if (pg.isNotEmpty() && pg != nomePg)
                    SessioneService.aggiornaNome(getApplication(), pg)
                cicloDiGioco(s)   // sospende finché la coroutine è attiva
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Closed by esci() or a new entra(): the socket error belongs to the old generation.
                if (mia == generazione) _stato.update { it.copy(fase = Fase.ERRORE,
                    messaggio = e.message ?: "connessione caduta") }
            } finally {
                s.close()
                // Dopo un esci() o un nuovo ingresso lo stato appartiene già
                // a un'altra generazione: non lo si tocca.
                if (mia == generazione) {
                    sessione = null
                    inCorso = false
                    SessioneViva.registraChiusura(null)
                    SessioneService.ferma(getApplication())
                }
            }
        }
    }

    /** Il ciclo di gioco: esegue i comandi in coda, fa avanzare la sessione,
        colpisce in automatico il bersaglio e pubblica lo stato. */
    private suspend fun cicloDiGioco(s: GameSession) {
        var pubblicato = 0L
        var colpito = 0L
        while (coroutineContext.isActive) {
            val now = System.currentTimeMillis()
            // Read once per pass so the tick step and the publish decision agree even if the app
            // changes foreground state mid-pass.
            val inPrimoPiano = SessioneViva.inPrimoPiano
            while (true) {
                val c = synchronized(comandi) { if (comandi.isEmpty()) null else comandi.removeFirst() }
                if (c == null) break
                when (c) {
                    is Comando.VaiA -> s.vaiA(c.x, c.y, now)
                    is Comando.Fermati -> s.fermati(now)
                    is Comando.Chat -> s.chat(c.testo)
                    is Comando.Bersaglia -> s.prendiDiMira(c.vid)
                    is Comando.Raccogli -> s.raccogli(c.vid)
                    is Comando.Interagisci -> s.interagisci(c.vid)
                    is Comando.Compra -> s.compra(c.pos)
                    is Comando.Vendi -> s.vendi(c.pos, c.count)
                    is Comando.ChiudiNegozio -> s.chiudiNegozio()
                    is Comando.RispostaQuest -> s.rispostaQuest(c.idx)
                    is Comando.ChiudiQuest -> s.world.quest.clear()
                    is Comando.UsaOggetto -> s.usaOggetto(c.window, c.cella)
                    is Comando.SpostaOggetto -> s.spostaOggetto(c.window, c.da, c.aWindow, c.a, c.count)
                    is Comando.ButtaOggetto -> s.buttaOggetto(Windows.INVENTORY, c.cella, c.count)
                    is Comando.PorgiOggetto -> s.porgiOggetto(c.vid, Windows.INVENTORY, c.cella)
                    is Comando.PinMagazzino -> s.pinMagazzino(c.pin)
                    is Comando.Deposita -> s.deposita(c.window, c.cella, c.cellaMagazzino)
                    is Comando.Preleva -> s.preleva(c.cellaMagazzino, c.cellaBorsa)
                    is Comando.SpostaInMagazzino -> s.spostaInMagazzino(c.da, c.a)
                    is Comando.ChiudiMagazzino -> s.chiudiMagazzino()
                    is Comando.ProponiScambio -> {
                        // Remembered before proposing, so the cell is offered only once the other
                        // side's acceptance makes the trade active.
                        cellaDaOffrire = c.cella; s.proponiScambio(c.vid)
                    }
                    is Comando.OffriOggetto -> s.offriOggetto(Windows.INVENTORY, c.cella)
                    is Comando.RitiraOggetto -> s.ritiraOggetto(c.pos)
                    is Comando.OffriYang -> s.offriYang(c.yang)
                    is Comando.AccettaScambio -> s.accettaScambio()
                    is Comando.AnnullaScambio -> {
                        // Cancelling also drops the cell waiting to be offered.
                        cellaDaOffrire = -1; s.annullaScambio()
                    }
                    is Comando.ConsumaEsitoCommercio -> s.commercio.consumaEsito()
                    is Comando.Potenzia -> s.potenzia()
                    is Comando.AnnullaPotenziamento -> s.annullaPotenziamento()
                }
            }
            // In the background the session advances in 250 ms steps and nothing is published.
            s.tick(now, if (inPrimoPiano) TICK_MS else TICK_SFONDO_MS)

            // The prepared cell is offered once, on the first pass where the trade is active, then
            // cleared.
            if (cellaDaOffrire >= 0 && s.commercio.attivo) {
                // Lo scambio proposto è attivo: si offre la cella preparata.
                s.offriOggetto(Windows.INVENTORY, cellaDaOffrire); cellaDaOffrire = -1
            }
            else if (cellaDaOffrire >= 0 && !s.commercio.attivo && s.commercio.esito != null)
                cellaDaOffrire = -1
            val b = s.world.entity(s.bersaglio)
            // Colpo automatico sul mostro selezionato, al più uno ogni INTERVALLO_COLPO_MS.
            val daColpire = attaccoSuSelezione &&
                b?.isMonster == true && s.bersaglio != 0 && now - colpito >= INTERVALLO_COLPO_MS
            if (daColpire) {
                // colpito only moves on a successful hit, so a refused colpisci() is retried on
                // the next pass rather than waiting another 650 ms.
                if (s.colpisci()) { mieiColpi++; colpito = now }
            }

            // Lo stato si pubblica solo in primo piano, al più ogni INTERVALLO_DISEGNO_MS.
            if (inPrimoPiano && now - pubblicato >= INTERVALLO_DISEGNO_MS) {
                pubblica(s, now)
                pubblicato = now
            }

        }
    }

    /**
     * I danni avvenuti dall'ultima volta (via via che il server li riporta).
     */
    fun danniDaMostrare(): List<Danno> {
        if (danni.isEmpty()) return emptyList()
        val out = ArrayList<Danno>(danni.size)
        // Drains until poll() returns null; items added during the drain may land in this batch or
        // the next, never in both.
        while (true) { out.add(danni.poll() ?: break) }
        return out
    }

    private fun pubblica(s: GameSession, now: Long) {
        val mondo = s.world
        // I danni si consegnano prima a chi disegna
        while (mondo.danni.isNotEmpty()) danni.add(mondo.danni.removeFirst())

        val foto = mondo.snapshot(now)
        val attuale = _stato.value
        val miaVista = foto.firstOrNull { it.vid == s.myVid }
        val b = foto.firstOrNull { it.vid == s.bersaglio }
        // The percentage is shown only while the world's reported target matches the selected one;
        // otherwise -1, which also covers no target (0).
        val hpBersaglio = if (mondo.bersaglioVid == s.bersaglio && s.bersaglio != 0)
            mondo.bersaglioHpPct else -1

        _stato.value = attuale.copy(
            fase = Fase.IN_GIOCO,
            vid = s.myVid,
            x = s.mover.x, y = s.mover.y, inCammino = s.mover.inCammino,
            rotazione = s.mover.rotazione, metaX = s.mover.destX, metaY = s.mover.destY,
            razza = miaVista?.race ?: attuale.razza,
            hp = mondo.hpCur, hpMax = mondo.hpMax, sp = mondo.spCur, spMax = mondo.spMax,
            vigore = mondo.stCur, vigoreMax = mondo.stMax,
            livello = mondo.level, correzioni = mondo.correzioniRicevute, mieiColpi = mieiColpi,
            entita = foto.filter { it.vid != s.myVid },  // il proprio personaggio si disegna a parte
            oggetti = mondo.oggettiATerra.values.toList(),
            bersaglio = s.bersaglio, bersaglioNome = b?.name.orEmpty(), bersaglioLivello = b?.level ?: 0, bersaglioHpPct = hpBersaglio, bersaglioNpc = b?.isNpc == true,
            tappe = s.tappeRestanti,
            negozio = mondo.negozio.snapshot(),
            inventarioGioco = mondo.inventario.snapshot(), quest = mondo.quest.snapshot(),
            magazzino = mondo.magazzino.snapshot(),
            commercio = mondo.commercio.snapshot(),
            potenziamento = mondo.potenziamento.snapshot(), chat = mondo.chat.takeLast(MAX_RIGHE_CHAT).map { if (it.mittente.isEmpty()) it.testo else "${it.mittente}: ${it.testo}" },
        )
    }

    // --- Comandi: li riceve solo il ciclo, passando dalla sua coda ----------

    fun vaiA(x: Float, y: Float) = accoda(Comando.VaiA(x, y))
    fun fermati() = accoda(Comando.Fermati)

    /**
     * Blank text is never sent.
     */
    fun inviaMessaggio(testo: String) { if (testo.isNotBlank()) accoda(Comando.Chat(testo)) }

    /** Seleziona il bersaglio, o lo deseleziona se è già quello scelto. Su un
     * NPC chiede anche l'interazione. */
    fun bersaglia(vid: Int) {
        // Tapping the current target again deselects it (0). The state is updated here, not just
        // by the loop, so a second tap before the next publish still sees the new selection.
        val ora = if (_stato.value.bersaglio == vid) 0 else vid
        _stato.update { it.copy(bersaglio = ora) }
        accoda(Comando.Bersaglia(ora))
        if (ora != 0) {
            // The NPC check uses the last published entities; one not yet published gets no
            // interaction request.
            val e = _stato.value.entita.firstOrNull { it.vid == vid }
            if (e?.isNpc == true) accoda(Comando.Interagisci(vid))
        }
    }

    fun raccogli(vid: Int) = accoda(Comando.Raccogli(vid))
    fun interagisci(vid: Int) = accoda(Comando.Interagisci(vid))
    fun compra(pos: Int) = accoda(Comando.Compra(pos))
    fun vendi(pos: Int, count: Int = 1) = accoda(Comando.Vendi(pos, count))
    fun chiudiNegozio() = accoda(Comando.ChiudiNegozio)
    fun rispostaQuest(idx: Int) = accoda(Comando.RispostaQuest(idx))
    fun chiudiQuest() = accoda(Comando.ChiudiQuest)
    fun usaOggetto(window: Int, cella: Int) = accoda(Comando.UsaOggetto(window, cella))
    fun spostaOggetto(window: Int, da: Int, aWindow: Int, a: Int, count: Int = 0) =
        accoda(Comando.SpostaOggetto(window, da, aWindow, a, count))
    fun equipaggia(cella: Int) = accoda(Comando.UsaOggetto(Windows.INVENTORY, cella))
    fun buttaATerra(cella: Int, count: Int = 0) = accoda(Comando.ButtaOggetto(cella, count))

    /** Azioni del magazzino. */
    fun pinMagazzino(pin: String) = accoda(Comando.PinMagazzino(pin))
    fun deposita(window: Int, cella: Int, cellaMagazzino: Int = -1) =
        accoda(Comando.Deposita(window, cella, cellaMagazzino))
    fun preleva(cellaMagazzino: Int, cellaBorsa: Int = -1) =
        accoda(Comando.Preleva(cellaMagazzino, cellaBorsa))
    fun spostaInMagazzino(da: Int, a: Int) = accoda(Comando.SpostaInMagazzino(da, a))
    fun chiudiMagazzino() = accoda(Comando.ChiudiMagazzino)
    /** Propone lo scambio a [vid] e, se [cella] >= 0, offre quella cella
        appena lo scambio diventa attivo. */
    fun avviaCommercio(vid: Int, cella: Int = -1) =
        accoda(Comando.ProponiScambio(vid, cella))
    fun offriOggetto(cella: Int) = accoda(Comando.OffriOggetto(cella))
    fun ritiraOggetto(pos: Int) = accoda(Comando.RitiraOggetto(pos))
    fun offriYang(yang: Long) = accoda(Comando.OffriYang(yang))
    fun accettaScambio() = accoda(Comando.AccettaScambio)
    fun annullaScambio() = accoda(Comando.AnnullaScambio)
    fun consumaEsitoCommercio() = accoda(Comando.ConsumaEsitoCommercio)

    /** Il potenziamento si apre porgendo l'oggetto della borsa all'NPC [vid]. */
    fun apriPotenziamento(vid: Int, cella: Int) =
        accoda(Comando.PorgiOggetto(vid, cella))
    fun potenzia() = accoda(Comando.Potenzia)
    fun annullaPotenziamento() = accoda(Comando.AnnullaPotenziamento)

    private fun accoda(c: Comando) {
        synchronized(comandi) {
            // Only the latest destination is kept: a new VaiA drops any queued VaiA, so a burst of
            // taps yields one move, while all other commands keep their order.
            if (c is Comando.VaiA) comandi.removeAll { it is Comando.VaiA }
            comandi.addLast(c)
        }
    }

    /** Chiude la sessione: si esce dal gioco e si torna allo stato iniziale. */
    fun esci() {
        // Bump the generation first so the cancelled coroutine's finally sees a mismatch and does
        // not repeat this cleanup or undo state set by a later entra().
        generazione++
        inCorso = false
        ciclo?.cancel(); ciclo = null
        sessione?.close(); sessione = null
        SessioneViva.registraChiusura(null)
        SessioneService.ferma(getApplication())
        _stato.value = StatoGioco()
    }

    /**
     * Clearing the ViewModel cancels the loop, closes the session and stops the service.
     */
    override fun onCleared() { super.onCleared(); esci() }

    /**
     * Carica la griglia della mappa in cui si trova (x, y) e la passa alla
     * sessione. Senza griglia per quella mappa, resta il cammino in retta.
     */
    private fun caricaGriglia(s: GameSession, x: Float, y: Float): NavGrid? {
        val mappa = Maps.nameAt(x, y)
        val griglia = caricaGrigliaDaAsset(mappa)
        s.nav = griglia
        _stato.update { it.copy(mappa = mappa, conGriglia = griglia != null) }
        return griglia
    }

    /** Carica la griglia di una mappa dall'asset .nav. */
    private fun caricaGrigliaDaAsset(mappa: String): NavGrid? {
        try {
            val g = getApplication<Application>().assets.open("nav/$mappa.nav").use { NavGrid.leggi(mappa, it) }
            // Le stesse pareti anche per il disegno della minimappa.
            _muri.value = MappaMuri.da(g)
            _nav.value = g
            aggiungiLog("[nav] griglia di '$mappa' caricata")
            return g
        } catch (e: Exception) {
        }
        // Any failure (missing asset or unreadable grid) clears both flows, so the previous map's
        // walls and grid never remain.
        _muri.value = null
        _nav.value = null
        aggiungiLog("[nav] nessuna griglia per '$mappa': cammino in retta")
        return null
    }

    private fun aggiungiLog(riga: String) {
        // Keeps only the last MAX_RIGHE_LOG lines; the oldest drop off first.
        _stato.update { it.copy(log = (it.log + riga).takeLast(MAX_RIGHE_LOG)) }
    }

    companion object {
        const val PORTA_AUTH = 11000
        const val PORTA_GIOCO = 13000
        /** Passo del tick in primo piano. */
        const val TICK_MS = 16
        /** Passo del tick sullo sfondo. */
        const val TICK_SFONDO_MS = 250
        const val INTERVALLO_DISEGNO_MS = 33L  // ~30 Hz
        /** Cadenza del colpo automatico. */
        const val INTERVALLO_COLPO_MS = 650L
        const val MAX_RIGHE_LOG = 40
        const val MAX_RIGHE_CHAT = 6
    }
}
