package com.bravonor.game.net

import java.io.ByteArrayOutputStream

/** Legge i campi di un pacchetto, little-endian, da [pos] in avanti. */
class PacketReader(private val pkt: ByteArray, private var pos: Int = 0) {
    val remaining: Int get() = pkt.size - pos

    fun u8(): Int = pkt[pos++].toInt() and 0xFF
    fun u16(): Int = u8() or (u8() shl 8)
    fun i16(): Int = u16().toShort().toInt()
    fun i32(): Int = u16() or (u16() shl 16)
    fun u32(): Int = i32()
    fun u32Long(): Long = i32().toLong() and 0xFFFFFFFFL
    fun skip(n: Int) { pos += n }

    /** Un campo di [n] byte: il testo fino al primo NUL. */
    fun str(n: Int): String {
        var fine = pos
        while (fine < pos + n && pkt[fine].toInt() != 0) fine++
        return String(pkt, pos, fine - pos, Charsets.UTF_8).also { pos += n }
    }
}

/** Compone un pacchetto: l'header e poi i campi, little-endian. */
class PacketBuilder(header: Int) {
    private val out = ByteArrayOutputStream().apply { write(header) }

    fun u8(v: Int) = apply { out.write(v) }
    fun u16(v: Int) = apply { u8(v); u8(v shr 8) }
    fun u32(v: Int) = apply { u16(v); u16(v shr 16) }
    fun bytes(b: ByteArray) = apply { out.write(b) }

    /** Un campo fisso di [len] byte; l'ultimo resta sempre NUL. */
    fun str(s: String, len: Int) = apply { out.write(s.toByteArray().copyOf(len).also { it[len - 1] = 0 }) }

    fun build(): ByteArray = out.toByteArray()
}

/**
 * Gli header che il server manda al client, col nome e la lunghezza totale; [DINAMICO] vuol dire che la
 * lunghezza totale e' l'u16 a @1.
 */
object Packets {
    const val DINAMICO = 0

    private val GC = listOf(
        Triple(0x01, "CHARACTER_ADD", 39), Triple(0x02, "CHARACTER_DEL", 5), Triple(0x03, "CHARACTER_MOVE", 24),
        Triple(0x04, "CHAT", DINAMICO), Triple(0x05, "SYNC_POSITION", DINAMICO), Triple(0x06, "CHARACTER_LIST", 285),
        Triple(0x07, "LOGIN_FAILURE", 33), Triple(0x0E, "DEAD", 5), Triple(0x0F, "MAIN_CHARACTER", 5),
        Triple(0x10, "POINTS", 117), Triple(0x11, "POINT_CHANGE", 17), Triple(0x13, "CHARACTER_UPDATE", 42),
        Triple(0x14, "ITEM_SET", 42), Triple(0x15, "ITEM_SET2", 51), Triple(0x19, "ITEM_UPDATE", 38),
        Triple(0x1A, "ITEM_GROUND_ADD", 21), Triple(0x1B, "ITEM_GROUND_DEL", 5), Triple(0x20, "CHARACTER_LIST2", 285),
        Triple(0x26, "SHOP", DINAMICO), Triple(0x2A, "EXCHANGE", 47), Triple(0x2C, "PING", 1),
        Triple(0x2D, "SCRIPT", DINAMICO), Triple(0x2E, "QUEST_CONFIRM", 6), Triple(0x3F, "TARGET", 6),
        Triple(0x4B, "GUILD", DINAMICO), Triple(0x55, "SAFEBOX_SET", 51), Triple(0x56, "SAFEBOX_DEL", 2),
        Triple(0x57, "SAFEBOX_WRONG_PASSWORD", 1), Triple(0x58, "SAFEBOX_SIZE", 2), Triple(0x5A, "EMPIRE", 2),
        Triple(0x5F, "REFINE_INFO", 59), Triple(0x75, "CHARACTER_UPDATE2", 42), Triple(0x77, "REFINE_INFO_NEW", 60),
        Triple(0x78, "CHARACTER_ADD2", 39), Triple(0x87, "DAMAGE_INFO", 10), Triple(0x88, "ADDITIONAL_INFO", 70),
        Triple(0x96, "AUTH_SUCCESS", 6), Triple(0xFD, "PHASE", 2), Triple(0xFF, "HANDSHAKE", 13),
    )

    internal val GC_LEN: Map<Int, Int> = GC.associate { it.first to it.third }

    /** Cio' che il server manda prima delle chiavi: handshake, fase, ping. */
    val PLAIN_LEN: Map<Int, Int> = GC_LEN.filterKeys { it == 0xFF || it == 0xFD || it == 0x2C }
    private val nomi = GC.associate { it.first to it.second }

    fun nameOf(header: Int): String = nomi[header] ?: "?"
}

/** La tabella completa server -> client, attiva da LOGIN3/LOGIN2 in poi. */
val LUNGHEZZE_GC: Map<Int, Int> = Packets.GC_LEN

/** Cifra i pacchetti in uscita con TEA sotto la chiave impostata (nessuna chiave: in chiaro). */
class PacketEncoder {
    private var key: ByteArray? = null

    fun setKey(k: ByteArray?) { key = k }

    /** Ogni pacchetto e' cifrato da solo, completato a zeri fino al multiplo di 8; [inChiaro] lo manda com'e'. */
    fun encode(plain: ByteArray, inChiaro: Boolean): ByteArray {
        val k = key
        return if (k == null || inChiaro) plain else Tea.encrypt(plain, k)
    }
}

/**
 * Separa i pacchetti in arrivo con la tabella delle lunghezze e, con una chiave, li decifra: ogni pacchetto
 * cifrato occupa il suo multiplo di 8 byte. Decifra solo pacchetti interi, cosi' un cambio di chiave vale dal
 * pacchetto successivo. Un header fuori tabella scarta tutto il buffer e lo segnala a [onUnknown].
 */
class PacketDecoder(
    private var lengths: Map<Int, Int>,
    private val onUnknown: (header: Int, name: String, skipped: Int, preview: String) -> Unit = { _, _, _, _ -> },
) {
    private var key: ByteArray? = null
    private var buf = ByteArray(4096)
    private var n = 0

    fun setLengthMap(m: Map<Int, Int>) { lengths = m }
    fun setKey(k: ByteArray?) { key = k }

    fun feed(b: ByteArray, count: Int) {
        if (n + count > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, n + count))
        System.arraycopy(b, 0, buf, n, count)
        n += count
    }

    fun next(): ByteArray? {
        val k = key
        if (n == 0 || (k != null && n < Tea.BLOCK_SIZE)) return null
        // Il primo blocco basta per header e dimensione.
        val testa = if (k == null) buf.copyOf(minOf(n, 3)) else Tea.decrypt(buf.copyOf(Tea.BLOCK_SIZE), k)
        val h = testa[0].toInt() and 0xFF
        val len = lengths[h] ?: run {
            onUnknown(h, Packets.nameOf(h), n, testa.joinToString(" ") { "%02X".format(it) })
            n = 0
            return null
        }
        val tot = when {
            len != Packets.DINAMICO -> len
            testa.size < 3 -> return null
            else -> PacketReader(testa, 1).u16().coerceAtLeast(3)
        }
        val suFilo = if (k == null) tot else (tot + 7) / 8 * 8
        if (n < suFilo) return null
        val pkt = if (k == null) buf.copyOf(tot) else Tea.decrypt(buf.copyOf(suFilo), k).copyOf(tot)
        System.arraycopy(buf, suFilo, buf, 0, n - suFilo)
        n -= suFilo
        return pkt
    }
}

/** Le risposte di controllo: handshake e time sync (0xFF, 13 byte), pong (0xFE). */
object Control {
    /** Rimanda id e tempo dell'handshake, con quanti handshake erano gia' stati risposti; null se corto. */
    fun handshakeReply(pkt: ByteArray, count: Int): ByteArray? {
        if (pkt.size < 13) return null
        val r = PacketReader(pkt, 1)
        return PacketBuilder(0xFF).u32(r.u32()).u32(r.u32()).u32(count).build()
    }

    fun pong(): ByteArray = PacketBuilder(0xFE).build()

    fun timeSyncReply(pkt: ByteArray): ByteArray? = handshakeReply(pkt, 0)
}
