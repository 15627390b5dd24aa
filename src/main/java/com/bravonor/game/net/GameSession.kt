package com.bravonor.game.net

import com.bravonor.game.world.ExchangeState
import com.bravonor.game.world.NavGrid
import com.bravonor.game.world.RefineState
import com.bravonor.game.world.SafeboxState
import com.bravonor.game.world.Windows
import com.bravonor.game.world.WorldState

import kotlin.collections.ArrayDeque

/**
 * Una sessione di gioco completa contro il server di gioco:
 * autenticazione al login server, scelta del personaggio, ingresso nel mondo.
 *
 * E' single-threaded: [authenticate] e [enterGame] sono bloccanti, e dopo
 * l'ingresso il chiamante pilota il gioco ripetendo [poll] (o [tick]).
 * [poll] ha gia' dentro il minimo indispensabile della socket: risponde ai
 * PING e al TIME_SYNC, e tutto cio' che riceve e' anche passato al
 * [WorldState] interno, che lo trasforma in entita' seguibili.
 */
class GameSession(
    private val connector: Connector = SocketConnector,
    private val log: SessionLog = SessionLog {},
) : AutoCloseable {

    /** Orologio del client, sincronizzato durante l'handshake col game server. */
    val clock = ClientClock()

    /**
     * Mondo ricostruito live: entita', morti, item, stato del personaggio.
     * Si aggiorna in [poll], quindi basta chiedergli lo stato in qualunque
     * momento dal proprio loop.
     */
    val world = WorldState()

    /** Il mio vid reale (popolato in [enterGame]). */
    var myVid: Int = 0
        private set

    /** La mia posizione secondo il server. */
    var myX: Int = 0
        private set

    var myY: Int = 0
        private set

    /** Il movimento locale del mio personaggio. */
    val mover = LocalMover(clock)

    /** Mappa di navigazione: se e' caricata, [vaiA] segue il percorso calcolato su di essa. */
    var nav: NavGrid? = null

    /** Conteggio, per header, dei pacchetti che il [WorldState] non ha gestito. */
    val nonRiconosciuti = HashMap<Int, Int>()

    /** Il bersaglio corrente (l'ultimo vid passato a [prendiDiMira]). */
    var bersaglio: Int = 0
        private set

    private var link: Link? = null

    // -----------------------------------------------------------------
    // Fase di login server
    // -----------------------------------------------------------------

    /**
     * Autentica username/password. Non lascia aperta nessuna connessione.
     */
    fun authenticate(
        host: String,
        port: Int,
        username: String,
        password: String,
        lcg: ParkMillerLcg = ParkMillerLcg(),
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ): AuthResult {
        // The connection exists only for authentication: the finally block closes it on success,
        // rejection and timeout alike.
        val link = Link(connector.connect(host, port, timeoutMs), log)
        try {
            var clientKey: ClientKey? = null
            var handshakes = 0
            var loginSent = false
            val deadline = System.currentTimeMillis() + timeoutMs

            // The deadline is checked between reads, so the whole wait can exceed timeoutMs by at
            // most one READ_SLICE_MS slice.
            while (System.currentTimeMillis() < deadline) {
                val pkt = link.next(READ_SLICE_MS) ?: continue

                when (pkt[0].toInt() and 0xFF) {
                    0xFF -> {
                        // The reply depends on how many handshakes were already answered, so the
                        // counter goes up only after a reply is built.
                        val reply = Control.handshakeReply(pkt, handshakes)
                            ?: throw ProtocolException("handshake malformato dall'auth server")
                        handshakes++
                        link.send(reply)
                    }

                    0x2C -> link.send(Control.pong())

                    0xFD -> {
                        val phase = pkt[1].toInt() and 0xFF
                        log.log("[auth] fase $phase")
                        // loginSent keeps a repeated phase 10 from generating a second key, which
                        // would no longer match the clientKey returned with AUTH_SUCCESS.
                        if (phase == 10 && !loginSent) {
                            // Length map and keys are set before LOGIN3, so LOGIN3 goes out under
                            // the initial key and the replies are decoded with it.
                            link.decoder.setLengthMap(LUNGHEZZE_GC)
                            link.decoder.setKey(ProtocolKeys.DEFAULT_INITIAL)
                            link.encoder.setKey(ProtocolKeys.DEFAULT_INITIAL)
                            clientKey = generateClientKey(lcg)
                            // LOGIN3 is the header plus 31 + 17 bytes of padded username and
                            // password and four u32 key words.
                            link.send(buildLogin3(username, password, clientKey))
                            loginSent = true
                            log.log("[auth] LOGIN3 inviato per '$username'")
                        }
                    }

                    // AUTH_SUCCESS
                    0x96 -> {
                        val r = PacketReader(pkt, 1)
                        val loginKey = r.u32()
                        val result = r.u8()
                        if (result != 1) {
                            throw ProtocolException("autenticazione rifiutata (result=$result)")
                        }
                        // clientKey is still null if AUTH_SUCCESS arrives before LOGIN3 has been
                        // sent.
                        val ck = clientKey
                            ?: throw ProtocolException("AUTH_SUCCESS senza chiave generata")
                        log.log("[auth] autenticato")
                        return AuthResult(loginKey = loginKey, clientKey = ck)
                    }

                    0x07 -> {
                        val r = PacketReader(pkt, 1)
                        // The rest of the packet after the header is read as the reason text.
                        throw ProtocolException("login rifiutato: '${r.str(pkt.size - 1)}'")
                    }
                }
            }
            throw ProtocolException("timeout durante l'autenticazione")
        } finally {
            link.close()
        }
    }

    // -----------------------------------------------------------------
    // Game server: handshake, scelta personaggio, ingresso nel mondo
    // -----------------------------------------------------------------

    /**
     * Entra nel gioco con il personaggio di nome [charName] se indicato,
     * altrimenti con quello di indice [charIndex].
     *
     * @param auth il [AuthResult] ottenuto da [authenticate].
     */
    fun enterGame(
        host: String,
        port: Int,
        username: String,
        auth: AuthResult,
        charIndex: Int,
        charName: String? = null,
        version: ClientVersion = ClientVersion(),
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        loadingTimeoutMs: Int = LOADING_TIMEOUT_MS,
    ): InGame {
        val link = Link(connector.connect(host, port, timeoutMs), log)
        // The link is stored before the try, so close() in the finally block can release it if any
        // step fails.
        this.link = link
        var ok = false
        try {
            handshakeUntilLogin(link, timeoutMs)

            // LOGIN2 parte con la chiave iniziale, poi la sessione usa quella negoziata.
            link.encoder.setKey(ProtocolKeys.DEFAULT_INITIAL)
            link.send(buildLogin2(username, auth))
            link.encoder.setKey(auth.clientKey.encryptKey)
            link.decoder.setLengthMap(LUNGHEZZE_GC)
            link.decoder.setKey(auth.clientKey.decryptKey)
            log.log("[game] LOGIN2 inviato, chiavi di sessione attive")

            // -- lista personaggi --------------------------------------
            val characters = waitForCharacterList(link, timeoutMs)
            // Il personaggio voluto per nome vince sull'indice.
            val wanted = if (!charName.isNullOrBlank()) {
                // The name match ignores case.
                characters.firstOrNull { it.name.equals(charName, true) }
                    ?: throw ProtocolException(
                        "su questo server non c'e' nessun personaggio di nome '$charName' " +
                            "(ci sono: ${characters.joinToString { it.name }})",
                    )
            } else {
                // If no slot has charIndex, wanted is null and charIndex is still sent as the
                // slot, with no level taken from the list.
                characters.firstOrNull { it.index == charIndex }
            }
            if (wanted != null) world.livelloDallaLista(wanted.level)
            val realIndex = wanted?.index ?: charIndex
            link.send(PacketBuilder(6).u8(realIndex).build())
            log.log("[game] PLAYER_SELECT slot $realIndex${wanted?.let { " (${it.name})" } ?: ""}")

            // -- caricamento: CLIENT_VERSION2 + ENTERGAME ---------------
            waitForPhase(link, 4, timeoutMs, "PHASE_LOADING")
            // Both version strings go in fixed 33-byte fields.
            link.send(
                PacketBuilder(241)
                    .str(version.filename, 33)
                    .str(version.timestamp, 33)
                    .build(),
            )
            link.send(PacketBuilder(10).build())
            log.log("[game] CLIENT_VERSION2 + ENTERGAME")

            // -- attesa: phase game + mio vid --------------------------
            waitForGame(link, loadingTimeoutMs)

            // Set only here, because myVid is learned inside waitForGame.
            world.myVid = myVid
            mover.inizializza(myX, myY, System.currentTimeMillis())
            log.log("[game] IN GIOCO vid=$myVid pos=($myX,$myY)")
            ok = true
            return InGame(myVid, myX.toFloat(), myY.toFloat(), characters)
        } finally {
            // On success the link stays open for poll. Any exception or failed step closes it.
            if (!ok) close()
        }
    }

    // -----------------------------------------------------------------
    // Loop di partita
    // -----------------------------------------------------------------

    /**
     * Legge al piu' per [timeoutMs] il prossimo pacchetto del server
     * (o `null`).
     *
     * PING e TIME_SYNC ricevono risposta qui e non arrivano al chiamante;
     * tutto il resto aggiorna il mondo e la mia posizione prima di essere
     * restituito.
     */
    fun poll(timeoutMs: Int = 200): ByteArray? {
        val link = link ?: error("nessuna connessione di gioco aperta")
        val pkt = link.next(timeoutMs) ?: return null
        // PING and TIME_SYNC are answered and never tracked, so null means either a timeout or a
        // control packet already handled.
        when (pkt[0].toInt() and 0xFF) {
            0x2C -> {
                link.send(Control.pong()); return null
            }
            0xFF -> {
                Control.timeSyncReply(pkt)?.let { link.send(it) }; return null
            }
        }
        track(pkt)
        return pkt
    }

    /** Manda un pacchetto in chiaro sulla connessione di gioco. */
    fun send(packet: ByteArray) {
        val link = link ?: error("nessuna connessione di gioco aperta")
        link.send(packet)
    }

    /**
     * Un giro del loop: [poll], avanzamento della camminata e, finita una
     * tappa del percorso chiesto con [vaiA], partenza della successiva.
     * Da chiamare una volta per frame.
     */
    fun tick(nowMs: Long = System.currentTimeMillis(), timeoutMs: Int = 16): ByteArray? {
        val pkt = poll(timeoutMs)
        // The mover returns a packet only when the walk needs one sent.
        mover.update(nowMs)?.let { send(it) }
        // Camminata finita: parte la prossima tappa.
        if (!mover.inCammino && tappe.isNotEmpty()) {
            val (tx, ty) = tappe.removeFirst()
            mover.vaiA(tx, ty, nowMs)?.let { send(it) }
        }
        return pkt
    }

    /**
     * Cammina verso (x,y).
     *
     * Con la mappa carica ([nav]) segue il percorso calcolato, una tappa
     * alla volta; senza mappa, o senza percorso, va in linea retta.
     */
    fun vaiA(x: Float, y: Float, nowMs: Long = System.currentTimeMillis()) {
        // Clearing first stops legs of an earlier path from resuming after this one.
        tappe.clear()
        val path = nav?.findPath(mover.x, mover.y, x, y)
        // A missing map and an empty path both fall back to a straight walk.
        if (path.isNullOrEmpty()) {
            mover.vaiA(x, y, nowMs)?.let { send(it) }
            return
        }
        path.forEach { tappe.addLast(it) }
        // The first leg starts at once instead of waiting for the next tick.
        val (tx, ty) = tappe.removeFirst()
        mover.vaiA(tx, ty, nowMs)?.let { send(it) }
    }

    /** Tappe ancora da fare verso l'ultimo punto chiesto. */
    val tappeRestanti: Int get() = tappe.size
    private val tappe = ArrayDeque<FloatArray>()

    /** Si ferma sul posto. */
    fun fermati(nowMs: Long = System.currentTimeMillis()) {
        tappe.clear()
        send(mover.fermati(nowMs))
    }

    /** Prende di mira un'entita': il bersaglio e' quello di default di [colpisci]. */
    fun prendiDiMira(vid: Int) {
        bersaglio = vid
        send(buildTarget(vid))
    }

    private val attacchi = Attacchi()

    /**
     * Attacca [vid] (di default il bersaglio corrente). Restituisce se
     * l'attacco e' partito: con un'entita' sconosciuta o oltre 250 unita' di
     * distanza non fa nulla.
     */
    fun colpisci(vid: Int = bersaglio): Boolean {
        val mostro = world.entity(vid) ?: return false
        // Distance is measured from the local mover position, not from myX/myY, and the limit is
        // 250 units.
        if (distanza(mover.x, mover.y, mostro.curX, mostro.curY) > 250f) return false
        send(attacchi.build(vid))
        return true
    }

    /** Raccoglie un oggetto a terra. */
    fun raccogli(itemVid: Int) = send(buildItemPickup(itemVid))

    /** Clic su un'entita': parla col PNG o apre il banco. */
    fun interagisci(vid: Int) = send(buildOnClick(vid))

    // --- negozio ------------------------------------------------------------

    /** Compra la posizione [pos] dell'elenco mandato dal server. */
    fun compra(pos: Int) = send(buildShopBuy(pos))

    /**
     * Vende l'oggetto nella cella [inventoryPos] della borsa, [count] alla
     * volta.
     */
    fun vendi(inventoryPos: Int, count: Int = 1) = send(
        if (count > 1) buildShopSell2(inventoryPos, count) else buildShopSell(inventoryPos),
    )

    /** Chiude il negozio, e intanto si svuota l'elenco locale. */
    fun chiudiNegozio() {
        send(buildShopEnd())
        world.negozio.clear()
    }

    // --- domande di Quest ---------------------------------------------------

    /** Risponde alla domanda con l'indice della riga. */
    fun rispostaQuest(indice: Int) = send(buildScriptAnswer(indice))

    // --- chat ---------------------------------------------------------------

    /** Manda una riga in chat di tipo [tipo]. */
    fun chat(messaggio: String, tipo: Int = 0) = send(buildChat(messaggio, tipo))

    // --- stato delle finestre -----------------------------------------------

    /** Lo stato del magazzino. */
    val magazzino: SafeboxState get() = world.magazzino

    /** Lo stato del commercio corrente. */
    val commercio: ExchangeState get() = world.commercio

    /** Lo stato del potenziamento. */
    val potenziamento: RefineState get() = world.potenziamento

    // --- gli oggetti in generale -------------------------------------------

    /** Usa l'oggetto nella cella [cell] della finestra [window]. */
    fun usaOggetto(window: Int, cell: Int) = send(buildItemUse(window, cell))

    /** Sposta un oggetto di finestra e di cella. */
    fun spostaOggetto(window: Int, cell: Int, toWindow: Int, toCell: Int, count: Int = 0) =
        send(buildItemMove(window, cell, toWindow, toCell, count))

    /** Butta a terra un oggetto. */
    fun buttaOggetto(window: Int, cell: Int, count: Int = 0) =
        send(buildItemDrop(window, cell, 0L, count))

    /** Butta a terra degli yang. */
    fun buttaYang(yang: Long) = send(buildGoldDrop(yang))

    /** Consegna un oggetto all'entita' [vid]. */
    fun porgiOggetto(vid: Int, window: Int, cell: Int, count: Int = 1) =
        send(buildItemGive(vid, window, cell, count))

    // --- magazzino ----------------------------------------------------------

    /** Manda il PIN del magazzino. */
    fun pinMagazzino(pin: String) {
        send(buildSafeboxPassword(pin))
        world.magazzino.pinInviato()
    }

    /** Deposita un oggetto nella cella [cellaMagazzino] (-1 = primo posto libero). */
    fun deposita(window: Int, cell: Int, cellaMagazzino: Int = -1) =
        send(buildSafeboxCheckin(cellaMagazzino.coerceAtLeast(0), window, cell, cellaMagazzino < 0))

    /** Preleva un oggetto nella cella [cellaBorsa] della borsa (-1 = primo posto libero). */
    fun preleva(cellaMagazzino: Int, cellaBorsa: Int = -1) = send(
        buildSafeboxCheckout(cellaMagazzino, Windows.INVENTORY, cellaBorsa.coerceAtLeast(0), cellaBorsa < 0),
    )

    /** Sposta un oggetto dentro il magazzino aperto. */
    fun spostaInMagazzino(cella: Int, aCella: Int, count: Int = 0) =
        send(buildSafeboxItemMove(cella, aCella, count))

    /** Chiude il magazzino, e intanto si svuotano le celle locali. */
    fun chiudiMagazzino() {
        send(buildSafeboxClose())
        world.magazzino.clear()
    }

    // --- commercio tra PG ---------------------------------------------------

    /** Propone uno scambio al PG [vid]. */
    fun proponiScambio(vid: Int) = send(buildExchangeStart(vid))

    /** Offre un oggetto nello scambio, nella posizione [display] (-1 = a scelta del server). */
    fun offriOggetto(window: Int, cell: Int, display: Int = -1) =
        send(buildExchangeItemAdd(window, cell, display))

    /** Ritira l'oggetto offerto nella posizione [pos]. */
    fun ritiraOggetto(pos: Int) = send(buildExchangeItemDel(pos))

    /** Offre yang nello scambio. */
    fun offriYang(yang: Long) = send(buildExchangeGoldAdd(yang))

    /** Accetta lo scambio. */
    fun accettaScambio() = send(buildExchangeAccept())

    /** Annulla lo scambio. */
    fun annullaScambio() = send(buildExchangeCancel())

    // --- potenziamento ------------------------------------------------------

    /** Potenzia l'oggetto in [cella]; senza cella valida non fa nulla. */
    fun potenzia(cella: Int = world.potenziamento.cella, tipo: Int = world.potenziamento.tipo) {
        // The defaults come from the pending refine in world. A negative cell means there is
        // nothing to refine.
        if (cella < 0) return
        send(buildRefine(cella, tipo))
        world.potenziamento.clear()
    }

    /** Annulla il potenziamento in corso. */
    fun annullaPotenziamento() {
        send(buildRefineCancel())
        world.potenziamento.clear()
    }

    // --- internals ----------------------------------------------------------

    private fun aggiornaMondo(pkt: ByteArray) {
        val now = System.currentTimeMillis()
        // Copied on every packet because myVid can change while waitForGame is running.
        world.myVid = myVid
        if (!world.handle(pkt, now)) {
            // Unhandled packets are counted per header byte, starting from 1.
            nonRiconosciuti[pkt[0].toInt() and 0xFF] =
                (nonRiconosciuti[pkt[0].toInt() and 0xFF] ?: 0) + 1
        }
        // Se il server mi riposiziona, il movimento locale riparte da li'.
        world.posizioneImposta?.let { (sx, sy) ->
            mover.correggi(sx, sy, now)
            myX = sx
            myY = sy
            world.posizioneImposta = null
            log.log("[move] il server mi riporta a ($sx,$sy)")
        }
    }

    override fun close() {
        link?.close()
        link = null
    }

    /** Completa l'handshake col game server fino alla fase di login. */
    private fun handshakeUntilLogin(l: Link, timeoutMs: Int) {
        var handshakes = 0
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val pkt = l.next(READ_SLICE_MS) ?: continue
            when (pkt[0].toInt() and 0xFF) {
                0xFF -> {
                    // Only packets of at least 13 bytes sync the clock, from the u32 at offset 5.
                    if (pkt.size >= 13) clock.sync(PacketReader(pkt, 5).u32Long())
                    val reply = Control.handshakeReply(pkt, handshakes)
                        ?: throw ProtocolException("handshake malformato dal game server")
                    handshakes++
                    l.send(reply)
                }
                0xFD -> {
                    val phase = pkt[1].toInt() and 0xFF
                    log.log("[game] fase $phase")
                    // Phase 2 ends the handshake, and the caller sends LOGIN2 next.
                    if (phase == 2) return
                }
            }
        }
        throw ProtocolException("timeout durante l'handshake col game server")
    }

    /** Aspetta PHASE_SELECT + la lista personaggi. */
    private fun waitForCharacterList(l: Link, timeoutMs: Int): List<CharacterSlot> {
        var current: List<CharacterSlot>? = null
        var isSelect = false
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val pkt = l.next(READ_SLICE_MS) ?: continue
            when (pkt[0].toInt() and 0xFF) {
                0x2C -> l.send(Control.pong())
                // The phase and the list may arrive in either order. A later list replaces an
                // earlier one.
                0xFD -> if ((pkt[1].toInt() and 0xFF) == 3) isSelect = true
                0x07 -> {
                    val r = PacketReader(pkt, 1)
                    throw ProtocolException("il game server ha rifiutato il login: '${r.str(pkt.size - 1)}'")
                }
                0x06,
                0x20,
                -> current = parseCharacterList(pkt)
                0x5A -> log.log(
                    "[game] impero ${pkt[1].toInt() and 0xFF}",
                )
            }
            // Returns only once both PHASE_SELECT and a list have been seen.
            if (isSelect && current != null) return current
        }
        throw ProtocolException("timeout in attesa di PHASE_SELECT + lista personaggi")
    }

    /** Aspetta la fase [phase] (o direttamente quella di gioco), tracciando intanto i pacchetti. */
    private fun waitForPhase(l: Link, phase: Int, timeoutMs: Int, what: String) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val pkt = l.next(READ_SLICE_MS) ?: continue
            when (pkt[0].toInt() and 0xFF) {
                0x2C -> l.send(Control.pong())
                0xFD -> {
                    val p = pkt[1].toInt() and 0xFF
                    // Phase 5 is accepted too, so a server that skips straight to the game phase
                    // does not cause a timeout.
                    if (p == phase || p == 5) return
                }
                else -> track(pkt)
            }
        }
        throw ProtocolException("timeout in attesa di $what")
    }

    /** Aspetta la fase di gioco, ricavando intanto il mio vid dal pacchetto MAIN_CHARACTER. */
    private fun waitForGame(l: Link, timeoutMs: Int) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val pkt = l.next(READ_SLICE_MS) ?: continue
            val hdr = pkt[0].toInt() and 0xFF
            when (hdr) {
                0x2C -> l.send(Control.pong())
                0xFF -> Control.timeSyncReply(pkt)?.let { l.send(it) }
                0xFD -> if ((pkt[1].toInt() and 0xFF) == 5) {
                    // Buffered positions are no longer needed once in game, because track updates
                    // myX/myY directly from here on.
                    posizioniInAttesa.clear()
                    return
                }
                else -> {
                    track(pkt)
                    // Il mio vid arriva solo col pacchetto MAIN_CHARACTER.
                    if (hdr in MAIN_CHARACTER_HEADERS && pkt.size >= 5) {
                        myVid = PacketReader(pkt, 1).u32()
                        // The position may already have arrived before the vid, so it is taken
                        // from the buffer.
                        risolviPosizione()
                        log.log("[game] MAIN_CHARACTER 0x%02X vid=$myVid pos=($myX,$myY)".format(hdr))
                    }
                }
            }
        }

        throw ProtocolException("timeout in attesa di PHASE_GAME")
    }

    /** Bufferizza le posizioni viste prima di sapere il mio vid. */
    private val posizioniInAttesa = HashMap<Int, IntArray>()

    private fun track(pkt: ByteArray) {

        aggiornaMondo(pkt)

        // 25 bytes = header 1 + vid 4 + skipped 12 + x 4 + y 4.
        if ((pkt[0].toInt() and 0xFF) == 0x01 && pkt.size >= 25) {
            val reader = PacketReader(pkt, 1)
            val vid = reader.u32()
            reader.skip(12)
            val x = reader.i32()
            val y = reader.i32()
            when {
                // 0 means the vid is still unknown, so no position can be mine yet.
                vid == myVid && myVid != 0 -> {
                    myX = x; myY = y
                }
                // Once 256 vids are buffered, positions of further vids are dropped.
                myVid == 0 && posizioniInAttesa.size < MAX_PENDING_POSITIONS ->
                    posizioniInAttesa[vid] = intArrayOf(x, y)
            }
        }
    }

    private fun risolviPosizione() {
        posizioniInAttesa[myVid]?.let { (x, y) -> myX = x; myY = y }
    }

    private fun buildLogin3(username: String, password: String, key: ClientKey): ByteArray =
        PacketBuilder(111)
            .str(username, ID_MAX_NUM + 1)
            .str(password, PASS_MAX_NUM + 1)
            .u32(key.words[0])
            .u32(key.words[1])
            .u32(key.words[2])
            .u32(key.words[3])
            .build()

    private fun buildLogin2(username: String, auth: AuthResult): ByteArray {
        val p = PacketBuilder(109)
            .str(username, ID_MAX_NUM + 1)
            .u32(auth.loginKey)
            .u32(auth.clientKey.words[0])
            .u32(auth.clientKey.words[1])
            .u32(auth.clientKey.words[2])
            .u32(auth.clientKey.words[3])
            .build()
        // 52 bytes = header 1 + username 31 + loginKey 4 + four key words 16. Any other size
        // throws IllegalStateException.
        check(p.size == LOGIN2_SIZE) { "LOGIN2 di ${p.size} byte invece di $LOGIN2_SIZE" }
        return p
    }

    /** Encoder/decoder incapsulati e il loro buffer di lettura riutilizzato. */
    private class Link(
        private val conn: Connection,
        private val log: SessionLog,
    ) : AutoCloseable {
        val encoder = PacketEncoder()
        val decoder = PacketDecoder(Packets.PLAIN_LEN) { header, name, skipped, preview ->
            log.log("[net] header sconosciuto 0x%02X ($name): saltati $skipped byte | $preview".format(header))
        }
        /**
         * One read buffer per link, reused for every read.
         */
        private val buf = ByteArray(8192)

        fun send(plain: ByteArray) {
            conn.write(encoder.encode(plain, false))
        }

        /** Prossimo pacchetto decodificato entro [timeoutMs], o null. */
        fun next(timeoutMs: Int): ByteArray? {
            // Packets already decoded are returned first, so a read does not wait while complete
            // packets are queued.
            decoder.next()?.let { return it }
            val n = conn.read(buf, timeoutMs)
            when {
                // A negative read means the server closed the connection. Zero means the slice
                // timed out.
                n < 0 -> throw ProtocolException("connessione chiusa dal server")
                n == 0 -> return null
            }
            decoder.feed(buf, n)
            // The bytes read may not complete a packet, and then the result is null.
            return decoder.next()
        }

        override fun close() = conn.close()
    }

    companion object {
        /** Header dei pacchetti che portano il mio vid. */
        private val MAIN_CHARACTER_HEADERS = setOf(
            0x0F, 0x71, 0x89, 0x8A,
        )
        const val DEFAULT_TIMEOUT_MS = 15_000
        const val LOADING_TIMEOUT_MS = 30_000
        const val READ_SLICE_MS = 200
        const val ID_MAX_NUM = 30
        const val PASS_MAX_NUM = 16
        const val LOGIN2_SIZE = 52

        /** Tetto alle posizioni tenute in attesa del vid (difesa da crescita senza limiti). */
        private const val MAX_PENDING_POSITIONS = 256

        /** Dimensione fissa di uno slot nel pacchetto lista personaggi. */
        private const val SLOT_SIZE = 71

        // -----------------------------------------------------------------
        // Parsing lista personaggi
        // -----------------------------------------------------------------

        fun parseCharacterList(pkt: ByteArray): List<CharacterSlot> {
            val out = ArrayList<CharacterSlot>()
            // Offset 1 skips the header byte.
            var offset = 1
            // At most 4 slots are read. A truncated packet stops at the last whole slot.
            for (slot in 0 until 4) {
                if (offset + SLOT_SIZE > pkt.size) break
                val r = PacketReader(pkt, offset)
                val id = r.u32()
                val name = r.str(25)
                val level = r.u8()
                // 30 bytes have been read (id 4 + name 25 + level 1), and the jump is measured
                // from the slot start.
                offset += 56 // posizione, IP e porta stanno a 56 byte dall'inizio dello slot

                val r2 = PacketReader(pkt, offset)
                val x = r2.i32()
                val y = r2.i32()
                val ip = r2.u32()
                val port = r2.u16()

                // A zero id is an empty slot. It is skipped, but the loop index still gives the
                // slot number of later entries.
                if (id != 0) {
                    // The lowest byte is printed first. ushr keeps the top byte from carrying the
                    // sign.
                    val ipStr = "${ip and 0xFF}.${(ip shr 8) and 0xFF}." +
                        "${(ip shr 16) and 0xFF}.${(ip ushr 24) and 0xFF}"
                    out.add(CharacterSlot(slot, id, name, level, x, y, ipStr, port))
                }
                // 56 + 15 = 71 = SLOT_SIZE. The 15 includes the 14 bytes just read.
                offset += 15 // resto dello slot, fino a SLOT_SIZE
            }
            return out
        }
    }
}
