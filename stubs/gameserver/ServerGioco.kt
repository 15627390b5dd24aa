// Stand-in for the game's servers: a plain JVM program with the auth server (port 11000) and the game server
// (port 13000) on 127.0.0.1, so that GameSession, ProvaIngresso, ProvaMovimento and the app can log in and play on this machine.
// It speaks the protocol of com.bravonor.game.net (the same framing, keys and packet builders), checks users and
// passwords from its own data file (account.txt), and keeps one small world per connection: the character, a few
// monsters, NPCs (shop, smith, quest, safebox), a player to trade with and ground items. Every answer is computed
// from what the client sends.
package com.bravonor.stubs.gameserver

import com.bravonor.game.net.*
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class Personaggio(val nome: String, val razza: Int, val livello: Int)
class Account(val utente: String, val password: String, val pin: String, val pg: List<Personaggio>)

/** Una riga per account: utente password pin nome/razza/livello... ('#' commenta). */
fun leggiAccount(f: File): Map<String, Account> = f.readLines().map { it.trim() }
    .filter { it.isNotEmpty() && !it.startsWith("#") }
    .map { riga ->
        val c = riga.split(Regex("\\s+"))
        Account(c[0], c[1], c[2], c.drop(3).map { p -> p.split('/').let { Personaggio(it[0], it[1].toInt(), it[2].toInt()) } })
    }.associateBy { it.utente }

/** Lunghezze dei pacchetti client -> server, prese dai costruttori del client stesso. */
private val CG_LEN: Map<Int, Int> = listOf(
    LocalMover(ClientClock()).fermati(0), Attacchi().build(0), PacketBuilder(6).u8(0).build(), PacketBuilder(10).build(),
    buildTarget(0), buildItemPickup(0), buildOnClick(0), buildShopEnd(), buildScriptAnswer(0), buildItemUse(0, 0),
    buildItemMove(0, 0, 0, 0, 0), buildItemDrop(0, 0, 0, 0), buildItemGive(0, 0, 0, 0), buildSafeboxPassword(""),
    buildSafeboxCheckin(0, 0, 0, false), buildSafeboxCheckout(0, 0, 0, false), buildSafeboxItemMove(0, 0, 0),
    buildSafeboxClose(), buildExchangeAccept(), buildRefineCancel(), Control.pong(), ByteArray(13) { -1 },
    PacketBuilder(0x6D).bytes(ByteArray(51)).build(), PacketBuilder(0x6F).bytes(ByteArray(64)).build(),
    PacketBuilder(0xF1).bytes(ByteArray(66)).build(),
).associate { (it[0].toInt() and 0xFF) to it.size } + (0x03 to Packets.DINAMICO)

/** Una connessione lato server: stesso encoder/decoder del client, con le tabelle nel verso opposto. */
class Canale(s: Socket) : AutoCloseable {
    private val conn = SocketConnection(s)
    val enc = PacketEncoder()
    val dec = PacketDecoder(CG_LEN)
    private val buf = ByteArray(8192)

    fun manda(vararg p: ByteArray) = p.forEach { conn.write(enc.encode(it, false)) }

    fun ricevi(timeoutMs: Int): ByteArray? {
        dec.next()?.let { return it }
        val n = conn.read(buf, timeoutMs)
        if (n < 0) throw EOFException()
        dec.feed(buf, n)
        return dec.next()
    }

    /** Il prossimo pacchetto con header [h], scartando gli altri. */
    fun aspetta(h: Int): ByteArray {
        val fine = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < fine) ricevi(200)?.let { if ((it[0].toInt() and 0xFF) == h) return it }
        throw IOException("nessun pacchetto 0x%02X".format(h))
    }

    override fun close() = conn.close()
}

class ServerGioco(private val account: Map<String, Account>, portaAuth: Int = 11000, portaGioco: Int = 13000) : AutoCloseable {
    private val auth = ServerSocket(portaAuth, 50, InetAddress.getLoopbackAddress())
    private val gioco = ServerSocket(portaGioco, 50, InetAddress.getLoopbackAddress())
    val portaAuth get() = auth.localPort
    val portaGioco get() = gioco.localPort

    /** loginKey -> account e parole della chiave del client, dall'auth al game server. */
    private val accessi = ConcurrentHashMap<Int, Pair<Account, IntArray>>()
    private val rnd = Random()
    private val avvio = System.currentTimeMillis()

    fun avvia() = apply { servi(auth, ::sessioneAuth); servi(gioco) { Partita(it).gioca() } }

    override fun close() { auth.close(); gioco.close() }

    private fun servi(ss: ServerSocket, f: (Canale) -> Unit) = thread(isDaemon = true) {
        while (true) {
            val s = try { ss.accept() } catch (e: IOException) { break }
            thread(isDaemon = true) { Canale(s).use { try { f(it) } catch (e: IOException) {} } }
        }
    }

    private fun tempo() = (System.currentTimeMillis() - avvio).toInt()

    /** Handshake: id e tempo del server; il client deve rimandare l'id. */
    private fun handshake(c: Canale) {
        val id = rnd.nextInt()
        c.manda(PacketBuilder(0xFF).u32(id).u32(tempo()).u32(0).build())
        if (PacketReader(c.aspetta(0xFF), 1).u32() != id) throw IOException("handshake sbagliato")
    }

    private fun fase(f: Int) = PacketBuilder(0xFD).u8(f).build()
    private fun rifiuto(perche: String) = PacketBuilder(0x07).str(perche, 32).build()

    private fun sessioneAuth(c: Canale) {
        handshake(c)
        c.manda(fase(10))
        c.dec.setKey(ProtocolKeys.DEFAULT_INITIAL); c.enc.setKey(ProtocolKeys.DEFAULT_INITIAL)
        val r = PacketReader(c.aspetta(0x6F), 1)
        val a = account[r.str(31)]
        if (a == null || a.password != r.str(17)) return c.manda(rifiuto("utente o password errati"))
        val chiave = rnd.nextInt()
        accessi[chiave] = a to IntArray(4) { r.u32() }
        c.manda(PacketBuilder(0x96).u32(chiave).u8(1).build())
    }

    class Mob(val vid: Int, val razza: Int, val nome: String, val livello: Int, var x: Int, var y: Int, var hp: Int = 50 * livello)
    class Oggetto(val vnum: Int, val count: Int)
    class ATerra(val vnum: Int, val x: Int, val y: Int, val quanto: Int)

    /** Il mondo di una connessione di gioco. */
    private inner class Partita(val c: Canale) {
        val io = 1
        lateinit var pg: Personaggio
        var px = 0; var py = 0
        var hp = 0; var hpMax = 0; var yang = 5_000
        val mob = LinkedHashMap<Int, Mob>()
        val aTerra = HashMap<Int, ATerra>()
        var prossimoVid = 100
        val borsa = arrayOfNulls<Oggetto>(90)
        val equip = arrayOfNulls<Oggetto>(32) // finestra 2: l'arma sta nella 4
        val magazzino = arrayOfNulls<Oggetto>(15)
        var magazzinoAperto = false
        val offerti = arrayOfNulls<Int>(12) // celle della borsa offerte nello scambio
        var mioYang = 0; var suoYang = 0
        val daTogliere = ArrayList<Pair<Long, Int>>()
        var prossimoGiro = 0L

        fun gioca() {
            handshake(c)
            c.manda(fase(2))
            c.dec.setKey(ProtocolKeys.DEFAULT_INITIAL)
            val r = PacketReader(c.aspetta(0x6D), 1)
            val utente = r.str(31)
            val chiave = r.u32()
            val parole = IntArray(4) { r.u32() }
            // La chiave del client ricostruita dalle sue 4 parole, come fa generateClientKey.
            val byte = PacketBuilder(0).apply { parole.forEach { u32(it) } }.build().copyOfRange(1, 17)
            val ck = ClientKey(parole, byte, Tea.encrypt(byte, ProtocolKeys.CLIENT_KEY_GENERATION))
            c.enc.setKey(ck.decryptKey); c.dec.setKey(ck.encryptKey)
            val a = accessi.remove(chiave)?.takeIf { it.first.utente == utente && it.second contentEquals parole }?.first
                ?: return c.manda(rifiuto("chiave di login sbagliata"))
            val lista = PacketBuilder(0x20)
            for (i in 0 until 4) {
                val p = a.pg.getOrNull(i)
                lista.u32(if (p == null) 0 else i + 1).str(p?.nome ?: "", 25).u8(p?.livello ?: 0).bytes(ByteArray(26))
                    .u32(X0 + 100 * i).u32(Y0).u32(0x0100007F).u16(portaGioco).u8(0)
            }
            c.manda(PacketBuilder(0x5A).u8(1).build(), lista.build(), fase(3))
            pg = a.pg.getOrNull(c.aspetta(6)[1].toInt()) ?: return
            px = X0 + 100 * a.pg.indexOf(pg); py = Y0
            c.manda(fase(4))
            c.aspetta(10)
            entra(a)
            while (true) {
                c.ricevi(100)?.let { tratta(it, a) }
                passo()
            }
        }

        fun entra(a: Account) {
            hpMax = 100 + 20 * pg.livello; hp = hpMax
            c.manda(PacketBuilder(0x0F).u32(io).build(), aggiungi(io, pg.razza, pg.livello, px, py), info(io, pg.nome, pg.livello))
            val punti = IntArray(29).also {
                it[1] = pg.livello; it[5] = hp; it[6] = hpMax; it[7] = 200; it[8] = 200; it[9] = 1000; it[10] = 1000; it[11] = yang
            }
            c.manda(PacketBuilder(0x10).apply { punti.forEach { u32(it) } }.build())
            posa(0, Oggetto(POZIONE, 5)); posa(1, Oggetto(SPADA, 1))
            listOf(Triple(101, "Lupo grigio", 5) to (400 to 0), Triple(101, "Lupo grigio", 5) to (-300 to 500),
                Triple(102, "Cinghiale", 8) to (700 to -600), Triple(MERCANTE, "Mercante", 1) to (0 to 300),
                Triple(FABBRO, "Fabbro", 1) to (-300 to 0), Triple(ANZIANO, "Anziano", 1) to (300 to 300),
                Triple(MAGAZZINIERE, "Magazziniere", 1) to (0 to -300), Triple(2, "Viandante", 20) to (-200 to -200),
            ).forEach { (t, d) ->
                val m = Mob(prossimoVid++, t.first, t.second, t.third, px + d.first, py + d.second)
                mob[m.vid] = m
                c.manda(aggiungi(m.vid, m.razza, m.livello, m.x, m.y), info(m.vid, m.nome, m.livello))
            }
            lascia(POZIONE, px + 150, py + 150, 1)
            c.manda(fase(5))
        }

        fun aggiungi(vid: Int, razza: Int, livello: Int, x: Int, y: Int) = PacketBuilder(0x01).u32(vid).u32(livello)
            .bytes(ByteArray(8)).u32(x).u32(y).bytes(ByteArray(5)).u16(razza).u8(100).u8(100).bytes(ByteArray(5)).build()

        fun info(vid: Int, nome: String, livello: Int) = PacketBuilder(0x88).u32(vid).str(nome, 25).bytes(ByteArray(20))
            .u8(1).u32(0).u32(livello).u16(0).bytes(ByteArray(9)).build()

        fun mossa(func: Int, rot: Int, vid: Int, x: Int, y: Int, durata: Int) =
            PacketBuilder(0x03).u8(func).u8(0).u8(rot).u32(vid).u32(x).u32(y).u32(0).u32(durata).build()

        fun punto(tipo: Int, valore: Int) = PacketBuilder(0x11).bytes(ByteArray(3)).u32(io).u8(tipo).u32(0).u32(valore).build()
        fun chat(tipo: Int, vid: Int, testo: String) =
            dinamico(PacketBuilder(0x04).u16(0).u8(tipo).u32(vid).u8(1).bytes(testo.toByteArray() + 0))
        fun script(testo: String) = dinamico(PacketBuilder(0x2D).u16(0).u8(0).u16(0).bytes(testo.toByteArray(Charsets.ISO_8859_1) + 0))
        fun negozio(sub: Int) = dinamico(PacketBuilder(0x26).u16(0).u8(sub))
        fun scambio(sub: Int, mio: Boolean, arg1: Int, pos: Int = 0, count: Int = 0) = PacketBuilder(0x2A).u8(sub)
            .u8(if (mio) 1 else 0).u32(arg1).u8(0).u16(pos).u32(count).bytes(ByteArray(33)).build()

        /** La lunghezza totale nell'u16 a @1. */
        fun dinamico(b: PacketBuilder) = b.build().also { it[1] = it.size.toByte(); it[2] = (it.size shr 8).toByte() }

        fun posa(cella: Int, o: Oggetto?, finestra: Int = 1) {
            (if (finestra == 2) equip else borsa)[cella] = o
            c.manda(PacketBuilder(0x14).u8(finestra).u16(cella).u32(o?.vnum ?: 0).u8(o?.count ?: 0).bytes(ByteArray(33)).build())
        }

        fun posaMagazzino(cella: Int, o: Oggetto?) {
            magazzino[cella] = o
            c.manda(if (o == null) byteArrayOf(0x56, cella.toByte())
            else PacketBuilder(0x55).u8(0).u16(cella).u32(o.vnum).u8(o.count).bytes(ByteArray(42)).build())
        }

        fun lascia(vnum: Int, x: Int, y: Int, quanto: Int) {
            val vid = prossimoVid++
            aTerra[vid] = ATerra(vnum, x, y, quanto)
            c.manda(PacketBuilder(0x1A).u32(x).u32(y).u32(0).u32(vnum).u32(vid).build())
        }

        fun oro(delta: Int) { yang += delta; c.manda(punto(11, yang)) }
        fun vicino(x: Int, y: Int) = distanza(px.toFloat(), py.toFloat(), x.toFloat(), y.toFloat()) <= PORTATA

        /** I mostri vagano, i morti spariscono. */
        fun passo() {
            val ora = System.currentTimeMillis()
            daTogliere.removeAll { (quando, vid) -> (quando <= ora).also { if (it) { mob.remove(vid); c.manda(PacketBuilder(0x02).u32(vid).build()) } } }
            if (ora < prossimoGiro) return
            prossimoGiro = ora + 3000
            val m = mob.values.filter { it.razza in 9..8999 && it.hp > 0 }.randomOrNull() ?: return
            val x = m.x + rnd.nextInt(401) - 200; val y = m.y + rnd.nextInt(401) - 200
            val d = distanza(m.x.toFloat(), m.y.toFloat(), x.toFloat(), y.toFloat())
            m.x = x; m.y = y
            c.manda(mossa(1, 0, m.vid, x, y, (d * 4).toInt()))
        }

        fun tratta(p: ByteArray, a: Account) {
            val r = PacketReader(p, 1)
            when (p[0].toInt() and 0xFF) {
                0x01 -> { // muovi/fermati: il server accetta la meta e la ridice con la durata del tratto
                    val func = r.u8(); val rot = r.u8(); val x = r.i32(); val y = r.i32()
                    val d = distanza(px.toFloat(), py.toFloat(), x.toFloat(), y.toFloat())
                    px = x; py = y
                    c.manda(mossa(func, rot, io, x, y, if (func == 1) (d * 1000 / LocalMover.VELOCITA).toInt() else 0))
                }
                0x02 -> attacca(r.u32())
                0x03 -> { r.u16(); val tipo = r.u8(); c.manda(chat(tipo, io, "[${pg.nome}] : ${r.str(p.size - 4)}")) }
                0x3D -> { val m = mob[r.u32()]; c.manda(PacketBuilder(0x3F).u32(m?.vid ?: 0).u8(m?.let { pct(it) } ?: 0).build()) }
                0x0F -> raccogli(r.u32())
                0x1A -> clic(mob[r.u32()] ?: return)
                0x1D -> { // risposta dell'Anziano: la prima scelta regala una pozione
                    val i = r.u8()
                    if (i == 0) libera(borsa)?.let { posa(it, Oggetto(POZIONE, 1)) }
                    c.manda(script(when (i) { 254 -> ""; 0 -> "Ecco la tua pozione.[DONE]"; else -> "Come vuoi.[DONE]" }))
                }
                0x0B -> { // usa: l'arma si indossa (o si toglie), la pozione cura
                    val w = r.u8(); val cella = r.u16(); val o = finestra(w)?.getOrNull(cella) ?: return
                    when {
                        w == 2 -> libera(borsa)?.let { posa(cella, null, 2); posa(it, o) }
                        o.vnum in SPADA..SPADA + 8 -> { posa(cella, equip[ARMA]); posa(ARMA, o, 2) }
                        o.vnum == POZIONE -> {
                            posa(cella, if (o.count > 1) Oggetto(POZIONE, o.count - 1) else null)
                            hp = minOf(hpMax, hp + 50); c.manda(punto(5, hp))
                        }
                    }
                }
                0x0D -> { // sposta in una cella libera della borsa
                    val w = r.u8(); val da = r.u16(); val o = finestra(w)?.getOrNull(da) ?: return
                    val w2 = r.u8(); val a = r.u16()
                    if (w2 != 1 || a !in borsa.indices || borsa[a] != null) return
                    posa(da, null, w); posa(a, o)
                }
                0x0C -> { // butta a terra, accanto al personaggio
                    if (r.u8() != 1) return
                    val cella = r.u16(); r.u32(); val o = borsa.getOrNull(cella) ?: return
                    val n = r.u8().takeIf { it in 1 until o.count } ?: o.count
                    posa(cella, if (n < o.count) Oggetto(o.vnum, o.count - n) else null)
                    lascia(o.vnum, px + 50, py, n)
                }
                0x32 -> commercia(r.u8(), r.u16(), r.u8())
                0x43 -> if (r.str(7) == a.pin) {
                    magazzinoAperto = true
                    c.manda(PacketBuilder(0x58).u8(magazzino.size / 5).build())
                    magazzino.forEachIndexed { i, o -> if (o != null) posaMagazzino(i, o) }
                } else c.manda(byteArrayOf(0x57))
                0x40 -> if (magazzinoAperto) { // deposito
                    val cm = r.u16(); r.u8(); val cella = r.u16(); val o = borsa.getOrNull(cella) ?: return
                    val dove = (if (r.u8() == 1) libera(magazzino) else cm)?.takeIf { magazzino.getOrNull(it) == null } ?: return
                    posa(cella, null); posaMagazzino(dove, o)
                }
                0x41 -> if (magazzinoAperto) { // prelievo
                    val cm = r.u16(); r.u8(); val cella = r.u16(); val o = magazzino.getOrNull(cm) ?: return
                    val dove = (if (r.u8() == 1) libera(borsa) else cella)?.takeIf { borsa.getOrNull(it) == null } ?: return
                    posaMagazzino(cm, null); posa(dove, o)
                }
                0x42 -> if (magazzinoAperto) {
                    val da = r.u16(); val a2 = r.u16(); val o = magazzino.getOrNull(da) ?: return
                    if (magazzino.getOrNull(a2) != null || a2 !in magazzino.indices) return
                    posaMagazzino(da, null); posaMagazzino(a2, o)
                }
                0x44 -> { magazzinoAperto = false; c.manda(chat(5, 0, "CloseSafebox")) }
                0x50 -> scambia(r.u8(), r.u32(), r.u8(), r.u16(), r.u8())
                0x53 -> { // porgi al Fabbro: le condizioni del potenziamento
                    val m = mob[r.u32()] ?: return; r.u8(); val cella = r.u16(); val o = borsa.getOrNull(cella) ?: return
                    if (m.razza != FABBRO || o.vnum !in SPADA..SPADA + 8) return
                    c.manda(PacketBuilder(0x5F).u8(cella).u32(0).u32(o.vnum + 1).u8(1).u32(costo(o)).u32(100)
                        .u32(POZIONE).u32(1).bytes(ByteArray(32)).build())
                }
                0x51 -> { // potenzia: costa yang e una pozione
                    val cella = r.u8(); val o = borsa.getOrNull(cella) ?: return
                    val pozione = borsa.indexOfFirst { it?.vnum == POZIONE }
                    if (o.vnum !in SPADA..SPADA + 8 || yang < costo(o) || pozione < 0) return
                    oro(-costo(o)); posa(cella, Oggetto(o.vnum + 1, 1))
                    borsa[pozione]!!.let { posa(pozione, if (it.count > 1) Oggetto(POZIONE, it.count - 1) else null) }
                }
            }
        }

        fun pct(m: Mob) = (m.hp.coerceAtLeast(0) * 100 / (50 * m.livello))
        fun costo(o: Oggetto) = 100 * (o.vnum - SPADA + 1)
        fun finestra(w: Int) = when (w) { 1 -> borsa; 2 -> equip; else -> null }
        fun libera(a: Array<Oggetto?>) = a.indices.firstOrNull { a[it] == null }

        fun attacca(vid: Int) {
            val m = mob[vid]?.takeIf { it.razza in 9..8999 && it.hp > 0 && vicino(it.x, it.y) } ?: return
            val danno = 10 + 2 * pg.livello + rnd.nextInt(10)
            m.hp -= danno
            c.manda(mossa(2, 0, io, px, py, 0), PacketBuilder(0x87).u32(vid).u8(1).u32(danno).build(),
                PacketBuilder(0x3F).u32(vid).u8(pct(m)).build())
            if (m.hp > 0) return
            c.manda(PacketBuilder(0x0E).u32(vid).build())
            daTogliere += System.currentTimeMillis() + 2000 to vid
            lascia(YANG, m.x, m.y, 10 * m.livello)
        }

        fun raccogli(vid: Int) {
            val g = aTerra[vid]?.takeIf { vicino(it.x, it.y) } ?: return
            val cella = if (g.vnum == YANG) -1 else libera(borsa) ?: return
            aTerra.remove(vid)
            c.manda(PacketBuilder(0x1B).u32(vid).build())
            if (cella < 0) oro(g.quanto) else posa(cella, Oggetto(g.vnum, g.quanto))
        }

        fun clic(m: Mob) {
            when (m.razza) {
                MERCANTE -> c.manda(dinamico(PacketBuilder(0x26).u16(0).u8(0).u32(m.vid).apply {
                    for (i in 0 until 40) {
                        val v = VETRINA.getOrNull(i)
                        u32(v?.first ?: 0).u32(v?.second ?: 0).u8(if (v == null) 0 else 1).u8(0).bytes(ByteArray(33))
                    }
                }))
                ANZIANO -> c.manda(script("Ciao, ${pg.nome}.[ENTER]Vuoi una pozione?[QUESTION 1;Si|2;No]"))
                FABBRO -> c.manda(script("Porgimi una spada e la rendo migliore.[DONE]"))
                MAGAZZINIERE -> c.manda(chat(5, 0, "ShowMeSafeboxPassword"))
            }
        }

        /** Negozio del Mercante: 0 chiude, 1 compra, 2/3 vende a meta' prezzo. */
        fun commercia(sub: Int, pos: Int, quanti: Int) {
            when (sub) {
                0 -> c.manda(negozio(1))
                1 -> {
                    val (vnum, prezzo) = VETRINA.getOrNull(pos) ?: return c.manda(negozio(8))
                    val cella = libera(borsa) ?: return c.manda(negozio(7))
                    if (yang < prezzo) return c.manda(negozio(5))
                    oro(-prezzo); posa(cella, Oggetto(vnum, 1)); c.manda(negozio(4))
                }
                2, 3 -> {
                    val o = borsa.getOrNull(pos) ?: return c.manda(negozio(8))
                    val n = quanti.coerceIn(1, o.count)
                    posa(pos, if (n < o.count) Oggetto(o.vnum, o.count - n) else null)
                    oro(n * (VETRINA.firstOrNull { it.first == o.vnum }?.second ?: 0) / 2); c.manda(negozio(4))
                }
            }
        }

        /** Scambio col Viandante: per gli oggetti offre meta' del loro prezzo, e accetta quando accetto io. */
        fun scambia(sub: Int, arg: Int, finestra: Int, cella: Int, pos: Int) {
            fun offerta() = offerti.filterNotNull().sumOf { b -> VETRINA.firstOrNull { it.first == borsa[b]?.vnum }?.second ?: 0 } / 2
            when (sub) {
                0 -> if (mob[arg]?.nome == "Viandante") {
                    offerti.fill(null); mioYang = 0; suoYang = 0
                    c.manda(scambio(0, false, arg))
                }
                1 -> {
                    val o = borsa.getOrNull(cella) ?: return
                    if (finestra != 1 || cella in offerti) return
                    val dove = (if (pos == 255) offerti.indexOfFirst { it == null } else pos).takeIf { it in offerti.indices } ?: return
                    offerti[dove] = cella
                    suoYang = offerta()
                    c.manda(scambio(1, true, o.vnum, dove, o.count), scambio(3, false, suoYang))
                }
                2 -> if (arg in offerti.indices) {
                    offerti[arg] = null; suoYang = offerta()
                    c.manda(scambio(2, true, arg), scambio(3, false, suoYang))
                }
                3 -> if (arg > yang) c.manda(scambio(7, true, 0)) else { mioYang = arg; c.manda(scambio(3, true, arg)) }
                4 -> {
                    c.manda(scambio(4, true, 1), scambio(4, false, 1))
                    offerti.filterNotNull().forEach { posa(it, null) }
                    oro(suoYang - mioYang)
                    c.manda(scambio(5, false, 0))
                }
                5 -> c.manda(scambio(5, false, 0))
            }
        }
    }

    companion object {
        const val X0 = 473_855
        const val Y0 = 976_852
        const val PORTATA = 300f
        const val YANG = 1
        const val SPADA = 10
        const val POZIONE = 27001
        const val ARMA = 4
        const val MERCANTE = 9001
        const val FABBRO = 9002
        const val ANZIANO = 9003
        const val MAGAZZINIERE = 9005
        val VETRINA = listOf(POZIONE to 50, SPADA to 1000, 11200 to 2000)
    }
}

/** Avvio: [file account] [porta auth] [porta gioco]. */
fun main(args: Array<String>) {
    val dati = File(args.getOrElse(0) { "stubs/gameserver/account.txt" })
    val s = ServerGioco(leggiAccount(dati), args.getOrNull(1)?.toInt() ?: 11000, args.getOrNull(2)?.toInt() ?: 13000).avvia()
    println("Server di gioco finto: auth 127.0.0.1:${s.portaAuth}, gioco 127.0.0.1:${s.portaGioco}, account da $dati")
    Thread.currentThread().join()
}
