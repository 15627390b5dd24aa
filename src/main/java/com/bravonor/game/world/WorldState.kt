package com.bravonor.game.world

import com.bravonor.game.net.PacketReader

/**
 * Stato del mondo di gioco, aggiornato pacchetto per pacchetto.
 */
class WorldState {

    // --- il nostro personaggio ---
    var myVid = 0
    /** Ultima posizione imposta dal server al nostro personaggio (SYNC_POSITION sul nostro vid), o null. */
    var posizioneImposta: IntArray? = null
    var hpCur = 0; private set
    var hpMax = 0; private set
    var spCur = 0; private set
    var spMax = 0; private set
    var stCur = 0; private set
    var stMax = 0; private set
    var level = 0; private set

    /** Quante volte il server ha corretto la nostra posizione (SYNC_POSITION sul nostro vid). */
    var correzioniRicevute = 0
        private set

    // --- mondo ---
    private val _entities = LinkedHashMap<Int, Entity>()
    val entities: Map<Int, Entity> get() = _entities

    /** Lo stato dell'inventario. */
    val inventario = InventoryState()
    /** Contenuto del negozio aperto. */
    val negozio = ShopState()
    /** Stato dello script di quest in corso. */
    val quest = ScriptState()
    /** Deposito personale, collegato anche all'inventario. */
    val magazzino = SafeboxState().also { inventario.magazzino = it }
    /** Scambio in corso. */
    val commercio = ExchangeState()
    /** Stato del potenziamento degli oggetti. */
    val potenziamento = RefineState()
    /** Ultimi messaggi della chat (al massimo 100), gia' divisi in mittente e testo. */
    val chat = ArrayDeque<ChatMessage>()

    /** Bersaglio scelto, o 0. */
    var bersaglioVid = 0
        private set
    /** Vita del bersaglio in percento intero, -1 se nessuno e' scelto. */
    var bersaglioHpPct = -1
        private set
    private val _oggettiATerra = LinkedHashMap<Int, GroundItem>()
    val oggettiATerra: Map<Int, GroundItem> get() = _oggettiATerra

    /** Vid segnalati morti da DEAD; vengono tolti solo da CHARACTER_DEL. */
    private val morti = HashSet<Int>()

    /** Ultimi danni ricevuti (al massimo MAX_DANNI). */
    val danni = ArrayDeque<Danno>()

    /** Nomi delle gilde, imparati dai pacchetti GUILD. */
    private val nomiGilda = HashMap<Int, String>()

    /**
     * Livello letto da un'altra fonte: accettato solo se plausibile e se il nostro non e' ancora noto.
     */
    fun livelloDallaLista(l: Int) {
        // Once POINTS or POINT_CHANGE has set a level, this source is ignored.
        if (l in 1..130 && level == 0) level = l
    }

    /**
     * Applica un pacchetto gia' decifrato. [nowMs] serve per pianificare le interpolazioni di movimento.
     * Restituisce true se il pacchetto e' stato gestito.
     */
    fun handle(pkt: ByteArray, nowMs: Long): Boolean {
        if (pkt.isEmpty()) return false
        // The header is the first byte read as unsigned. Each branch checks a minimum size before
        // its parser reads at fixed offsets, so a short packet returns false and changes nothing.
        return when (pkt[0].toInt() and 0xFF) {
            0x01, CHARACTER_ADD2 -> pkt.size >= 39 && characterAdd(pkt)
            0x03 -> pkt.size >= 24 && characterMove(pkt, nowMs)
            CHAT -> pkt.size >= 10 && chat(pkt)
            SYNC_POSITION -> pkt.size >= 15 && syncPosition(pkt)
            DEAD -> pkt.size >= 5 && dead(pkt)
            0x02 -> pkt.size >= 5 && characterDel(pkt)
            PLAYER_POINTS -> pkt.size >= 117 && playerPoints(pkt)
            POINT_CHANGE -> pkt.size >= 17 && pointChange(pkt)
            0x13, CHARACTER_UPDATE2 -> pkt.size >= 25 && characterUpdate(pkt)
            // These handlers get the packet without a size check here, and their own result
            // decides whether the packet counts as handled.
            REFINE_INFO -> potenziamento.handle(pkt, nuovo = false)
            REFINE_INFO_NEW -> potenziamento.handle(pkt, nuovo = true)
            ITEM_SET -> pkt.size >= 42 && inventario.itemSet(pkt, esteso = false)
            ITEM_SET2 -> pkt.size >= 51 && inventario.itemSet(pkt, esteso = true)
            ITEM_UPDATE -> pkt.size >= 38 && inventario.itemUpdate(pkt)
            SHOP -> negozio.handle(pkt)
            SCRIPT -> quest.handle(pkt)
            // Acknowledged with no state change.
            QUEST_CONFIRM -> true
            DAMAGE_INFO -> pkt.size >= 10 && danno(pkt)
            GUILD -> pkt.size >= 20 && gilda(pkt)
            ADDITIONAL_INFO -> pkt.size >= 70 && additionalInfo(pkt)
            SAFEBOX_SET -> magazzino.posa(pkt)
            SAFEBOX_DEL -> magazzino.togli(pkt)
            SAFEBOX_WRONG_PASSWORD -> magazzino.pinSbagliato()
            SAFEBOX_SIZE -> magazzino.dimensione(pkt)
            // Lo scambio riceve un modo per risalire al nome di un vid.
            EXCHANGE -> commercio.handle(pkt) { vid ->
                entity(vid)?.name ?: ""
            }
            ITEM_GROUND_ADD -> pkt.size >= 21 && itemGroundAdd(pkt)
            ITEM_GROUND_DEL -> pkt.size >= 5 && itemGroundDel(pkt)
            TARGET -> pkt.size >= 6 && target(pkt)
            // Riconosciuti ma non usati.
            TARGET_UPDATE, TARGET_DELETE, TARGET_CREATE_NEW -> true
            else -> false
        }
    }

    /** TARGET: vid u32 @1 e vita in percento u8 @5; vid 0 toglie il bersaglio. */
    private fun target(pkt: ByteArray): Boolean {
        val r = PacketReader(pkt, 1)
        val vid = r.u32()
        val hpPct = r.u8()
        if (vid == 0) {
            bersaglioVid = 0
            bersaglioHpPct = -1
        } else {
            bersaglioVid = vid
            // A u8 can reach 255, so the value is clamped to 0..100. -1 is reserved for no target.
            bersaglioHpPct = hpPct.coerceIn(0, 100)
        }
        return true
    }

    /**
     * Fa avanzare ogni entita' sulla propria traiettoria.
     */
    fun interpolate(nowMs: Long) { for (e in _entities.values) e.updatePosition(nowMs) }

    /** Copia congelata delle entita' per il renderer. */
    fun snapshot(nowMs: Long): List<EntityView> {
        // Positions are advanced to nowMs first, so the views match that instant. The guild name
        // is "" until a GUILD packet names it.
        interpolate(nowMs)
        return _entities.values.map { e ->
            EntityView(e.vid, e.name, e.race, e.level, e.curX, e.curY, e.rotation,
                e.isMoving, e.isPlayer, e.isNpc, e.isMonster, e.partArmor, e.partWeapon, e.partHair,
                e.alignment, nomiGilda[e.guildId] ?: "", e.vid in morti, e.colpi)
        }
    }

    fun entity(vid: Int): Entity? = _entities[vid]

    /** Azzera lo stato del mondo. */
    fun clear() { _entities.clear(); _oggettiATerra.clear(); morti.clear(); chat.clear(); inventario.clear(); negozio.clear(); quest.clear(); magazzino.clear(); commercio.clear(); potenziamento.clear(); bersaglioVid = 0; bersaglioHpPct = -1 }

    /**
     * Only CHARACTER_ADD and ADDITIONAL_INFO create entities. Move and update packets for unknown
     * vids are ignored.
     */
    private fun getOrCreate(vid: Int): Entity = _entities.getOrPut(vid) { Entity(vid) }

    /** CHARACTER_ADD: entra in vista un'entita'. Legge vid, livello, posizione, razza e velocita'. */
    private fun characterAdd(pkt: ByteArray): Boolean {
        // A vid marked by DEAD stays blocked until CHARACTER_DEL removes the mark. The packet
        // still counts as handled.
        val vid = PacketReader(pkt, 1).u32()
        // Un'entita' segnata come morta non viene ricreata.
        if (vid in morti) return true
        val level = PacketReader(pkt, 5).u32()            // @5: LEVEL u32
        val x = PacketReader(pkt, 17).i32()                // @17: X i32
        val y = PacketReader(pkt, 21).i32()                // @21: Y i32
        val race = PacketReader(pkt, 30).u16()             // @30: RACE u16
        val e = getOrCreate(vid)
        e.race = race
        // Livelli fuori da 1..130 vengono ignorati.
        if (level in 1..130) e.level = level
        e.moveSpeed = pkt[32].toInt() and 0xFF             // @32: MOVING_SPEED u8
        e.attackSpeed = pkt[33].toInt() and 0xFF           // @33: ATTACK_SPEED u8
        e.snapTo(x.toFloat(), y.toFloat())
        return true
    }

    /**
     * ADDITIONAL_INFO: nome, parti, impero, gilda, livello e allineamento di un'entita'.
     */
    private fun additionalInfo(pkt: ByteArray): Boolean {
        val r = PacketReader(pkt, 1)
        val e = getOrCreate(r.u32())                // @1: VID
        e.name = r.str(25)                          // @5: NAME[25]
        leggiParti(pkt, 30, e)                      // @30: PARTS
        e.empire = pkt[50].toInt() and 0xFF         // @50: EMPIRE
        e.guildId = PacketReader(pkt, 51).u32()     // @51: GUILD id
        val level = PacketReader(pkt, 55).u32()     // @55: LEVEL
        if (level in 1..130) e.level = level
        // Signed, so negative alignment survives.
        e.alignment = PacketReader(pkt, 59).i16()   // @59: ALIGNMENT (i16, con segno)
        return true
    }

    /**
     * GUILD: si usa solo il sottotipo GILDA_NOME (guild id u32 @4, nome[12] @8).
     */
    private fun gilda(pkt: ByteArray): Boolean {
        // Other subtypes are accepted without changing state.
        if ((pkt[3].toInt() and 0xFF) != GILDA_NOME) return true
        val guildId = PacketReader(pkt, 4).u32()
        val nome = PacketReader(pkt, 8).str(12)
        // An empty name never overwrites one already known.
        if (nome.isNotEmpty()) nomiGilda[guildId] = nome
        return true
    }

    /** Il nome di una gilda, se l'abbiamo gia' sentito almeno una volta. */
    fun nomeGilda(id: Int): String? = nomiGilda[id]

    /**
     * CHARACTER_UPDATE2 (e 0x13): aggiorna parti e allineamento di un'entita' gia' in vista.
     */
    private fun characterUpdate(pkt: ByteArray): Boolean {
        val r = PacketReader(pkt, 1)
        val vid = r.u32()                                   // @1: VID
        // An update for a vid not in view returns false.
        val e = _entities[vid] ?: return false              // entita' non in vista
        leggiParti(pkt, 5, e)
        // Alignment is read only when the packet reaches byte 41, since the minimum checked size
        // is 25.
        if (pkt.size >= 42) e.alignment = PacketReader(pkt, 40).i16() // @40: ALIGNMENT i16
        return true
    }

    /** Le parti a `off`: armatura (+0), arma (+4), capelli (+12). */
    private fun leggiParti(pkt: ByteArray, off: Int, e: Entity) {
        // Parts need 16 bytes from off. A shorter packet leaves the old parts untouched.
        if (pkt.size < off + 16) return
        e.partArmor = PacketReader(pkt, off).u32()          // +0: armatura
        e.partWeapon = PacketReader(pkt, off + 4).u32()     // +4: arma
        e.partHair = PacketReader(pkt, off + 12).u32()      // +12: capelli
    }

    /** CHARACTER_MOVE: un'entita' si muove o cambia azione. */
    private fun characterMove(pkt: ByteArray, nowMs: Long): Boolean {
        val func = pkt[1].toInt() and 0xFF                      // @1: Function
        // Each step is 5 degrees, so 18 means 90 degrees.
        val arg = pkt[3].toInt() and 0xFF                        // @3: Arg (rotazione in passi da 5 gradi)
        val r = PacketReader(pkt, 4)
        val vid = r.u32()                                        // @4
        val x = r.i32()                                          // @8
        val y = r.i32()                                          // @12
        r.skip(4)                                                // @16: non usato
        // Read as Long so values above 2^31 stay positive.
        val durationMs = r.u32Long()                             // @20: tempo u32
        val e = _entities[vid] ?: return false                   // se non in vista, ignora
        e.moveTo(x.toFloat(), y.toFloat(), durationMs, func, arg * 5f, nowMs)
        return true
    }

    /** CHARACTER_DEL: un'entita' esce di vista. */
    private fun characterDel(pkt: ByteArray): Boolean {
        val vid = PacketReader(pkt, 1).u32()
        // The dead mark is cleared first, so the same vid can be added again later. An unknown vid
        // returns false.
        morti.remove(vid)
        return _entities.remove(vid) != null
    }

    /** SYNC_POSITION: il server corregge le coordinate di piu' entita' insieme (a volte anche la nostra). */
    private fun syncPosition(pkt: ByteArray): Boolean {
        // N x (vid 4 + x 4 + y 4) a partire dal byte 3: N si ricava dalla lunghezza
        val n = (pkt.size - 3) / 12
        // N is (size - 3) / 12, so a 39-byte packet gives 3 entries. Fewer than 12 trailing bytes
        // are ignored, and the minimum size of 15 guarantees at least one entry.
        for (i in 0 until n) {
            val off = 3 + i * 12
            val r = PacketReader(pkt, off)
            val vid = r.u32()
            val x = r.i32()
            val y = r.i32()
            // Coordinate non positive sono ignorate.
            if (x <= 0 || y <= 0) continue
            // A myVid of 0 means our vid is not known yet, so an entry for vid 0 is never taken as
            // ours.
            if (vid == myVid && myVid != 0) {
                // Correzione della nostra posizione: la si conserva e si conta.
                posizioneImposta = intArrayOf(x, y)
                correzioniRicevute++
            }
            // Our own entity is snapped too if it is in view, not only recorded.
            _entities[vid]?.snapTo(x.toFloat(), y.toFloat())
        }
        return true
    }

    /** POINTS contiene il nostro stato (HP/SP/ST/livello/yang). */
    private fun playerPoints(pkt: ByteArray): Boolean {
        // Un i32 per punto, con passo 4 e valore a +1; 0 se il pacchetto e' troppo corto.
        fun pt(i: Int): Int { val o = i * 4; return if (o + 5 <= pkt.size) PacketReader(pkt, o + 1).i32() else 0 }
        // pt(i) reads the i32 at 4*i + 1, so pt(5) reads bytes 21..24. The 117-byte minimum covers
        // pt(0) through pt(28). Values of 0 or less keep the previous value.
        val lvl = pt(POINT_LEVEL); if (lvl in 1..130) level = lvl
        val h = pt(POINT_HP); if (h > 0) hpCur = h
        val hm = pt(POINT_MAX_HP); if (hm > 0) hpMax = hm
        val s = pt(POINT_SP); if (s > 0) spCur = s
        val sm = pt(POINT_MAX_SP); if (sm > 0) spMax = sm
        val st = pt(POINT_STAMINA); if (st > 0) stCur = st
        val stm = pt(POINT_MAX_STAMINA); if (stm > 0) stMax = stm
        // POINT_GOLD, letto come u32 senza segno.
        inventario.yang = pt(POINT_GOLD).toLong() and 0xFFFFFFFFL
        return true
    }

    /**
     * POINT_CHANGE: cambio di un punto del nostro personaggio.
     * vid u32 @4, tipo u8 @8, valore i32 @13 (con segno).
     */
    private fun pointChange(pkt: ByteArray): Boolean {
        val r = PacketReader(pkt, 4)
        // Si aggiorna solo se riguarda il nostro vid.
        val owner = r.u32()                               // u32 vid   @4
        // A change for another vid is still reported as handled.
        if (owner != myVid) return true
        val type = pkt[8].toInt() and 0xFF                // u8  tipo  @8
        val valore = PacketReader(pkt, 13).i32()          // i32 valore @13
        when (type) {
            POINT_LEVEL -> if (valore in 1..130) level = valore
            // Current HP, SP and stamina are clamped at 0. Maximums are stored as received.
            POINT_HP -> hpCur = maxOf(0, valore)
            POINT_MAX_HP -> hpMax = valore
            POINT_SP -> spCur = maxOf(0, valore)
            POINT_MAX_SP -> spMax = valore
            POINT_STAMINA -> stCur = maxOf(0, valore)
            POINT_MAX_STAMINA -> stMax = valore
            // POINT_GOLD, letto come u32 senza segno.
            POINT_GOLD -> inventario.yang = valore.toLong() and 0xFFFFFFFFL
        }
        return true
    }

    /**
     * CHAT: tipo @3, vid u32 @4, impero @8, testo terminato da NUL dal byte 9.
     */
    private fun chat(pkt: ByteArray): Boolean {
        val type = pkt[3].toInt() and 0xFF
        val vid = PacketReader(pkt, 4).u32()
        val empire = pkt[8].toInt() and 0xFF
        var end = pkt.size
        for (i in 9 until pkt.size) if (pkt[i].toInt() == 0) { end = i; break }
        val testo = String(pkt, 9, maxOf(0, end - 9), Charsets.UTF_8)
        // I messaggi di comando riconosciuti dal magazzino non finiscono in chat.
        if (type == CHAT_COMANDO && magazzino.comando(testo)) return true
        // Il nome di chi parla e' tra quadre e seguito da " : ".
        val mittente: String
        val racconto: String
        // Only the first " : " splits, so later ones stay in the text. For example, "[Xy] : ciao :
        // ok" gives sender "Xy" and text "ciao : ok". trim only strips brackets at the ends, not
        // spaces.
        val sep = testo.indexOf(" : ")
        if (sep >= 0) {
            mittente = testo.substring(0, sep).trim('[', ']')
            racconto = testo.substring(sep + 3)
        } else {
            mittente = ""                  // messaggio senza mittente
            racconto = testo
        }
        chat.addLast(ChatMessage(type, vid, empire, mittente, racconto))
        // Keeps the newest 100 messages and drops the oldest first.
        while (chat.size > MAX_CHAT) chat.removeFirst()
        return true
    }

    // --- oggetti a terra ---
    // ITEM_GROUND_ADD: [0x1a, x i32@1, y i32@5, 4 byte non usati @9, vnum u32@13, vid u32@17]
    // ITEM_GROUND_DEL: [0x1b, vid u32@1].

    private fun itemGroundAdd(pkt: ByteArray): Boolean {
        val r = PacketReader(pkt, 1)
        val x = r.i32()                       // @1
        val y = r.i32()                       // @5
        r.skip(4)                              // @9: non usato
        val vnum = r.u32()                     // @13
        val vid = r.u32()                      // @17
        // A second add with the same vid replaces the item.
        _oggettiATerra[vid] = GroundItem(vid, x.toFloat(), y.toFloat(), vnum)
        return true
    }

    private fun itemGroundDel(pkt: ByteArray): Boolean {
        val vid = PacketReader(pkt, 1).u32()
        // Returns false if the vid was not on the ground.
        return _oggettiATerra.remove(vid) != null
    }

    /**
     * DEAD: segna il vid come morto.
     */
    private fun dead(pkt: ByteArray): Boolean {
        val vid = PacketReader(pkt, 1).u32()
        if (vid != 0xFFFFFFFFL.toInt() && vid != 0) morti.add(vid)   // 0 e -1 ignorati
        return true
    }

    /**
     * DAMAGE_INFO: vid u32 @1, tipo u8 @5, danno i32 @6. Si tengono solo gli ultimi MAX_DANNI.
     */
    private fun danno(pkt: ByteArray): Boolean {
        val r = PacketReader(pkt, 1)
        val vid = r.u32()
        val tipo = r.u8()
        val quanto = r.i32()
        // A negative value is still reported as handled.
        if (quanto < 0) return true       // valori negativi ignorati
        // The oldest entry is dropped before the new one is added, so the list never goes over
        // MAX_DANNI.
        if (danni.size >= MAX_DANNI) danni.removeFirst()
        danni.addLast(Danno(vid, quanto, tipo))
        return true
    }

    companion object {
        private const val MAX_CHAT = 100
        /** Danni tenuti in memoria. */
        private const val MAX_DANNI = 64

        // Indici dei punti in POINTS / POINT_CHANGE.
        private const val POINT_LEVEL = 1
        private const val POINT_HP = 5
        private const val POINT_MAX_HP = 6
        private const val POINT_SP = 7
        private const val POINT_MAX_SP = 8
        private const val POINT_STAMINA = 9
        private const val POINT_MAX_STAMINA = 10
        private const val POINT_GOLD = 11

        // Header dei pacchetti.
        private const val CHAT = 4
        private const val SYNC_POSITION = 5
        private const val DEAD = 14
        private const val PLAYER_POINTS = 16
        private const val POINT_CHANGE = 17
        private const val ITEM_SET = 20
        private const val ITEM_SET2 = 21
        private const val ITEM_UPDATE = 25
        private const val ITEM_GROUND_ADD = 26
        private const val ITEM_GROUND_DEL = 27
        private const val SHOP = 38
        private const val EXCHANGE = 42
        private const val SCRIPT = 45
        private const val QUEST_CONFIRM = 46
        private const val TARGET = 63
        private const val GUILD = 75
        private const val SAFEBOX_SET = 85
        private const val SAFEBOX_DEL = 86
        private const val SAFEBOX_WRONG_PASSWORD = 87
        private const val SAFEBOX_SIZE = 88
        private const val REFINE_INFO = 95
        private const val CHARACTER_UPDATE2 = 117
        private const val REFINE_INFO_NEW = 119
        private const val CHARACTER_ADD2 = 120
        private const val TARGET_UPDATE = 123
        private const val TARGET_DELETE = 124
        private const val TARGET_CREATE_NEW = 125
        private const val DAMAGE_INFO = 135
        private const val ADDITIONAL_INFO = 136

        // Sottotipo di GUILD che porta il nome di una gilda.
        private const val GILDA_NOME = 16
        // Tipo di chat usato per i comandi.
        private const val CHAT_COMANDO = 5
    }
}
