package com.bravonor.game.net

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class PacchettiTest {
    @Test fun cifraturaETaglioDeiPacchetti() {
        val chiave = generateClientKey(ParkMillerLcg(42)).decryptKey
        val enc = PacketEncoder().apply { setKey(chiave) }
        val pacchetti = listOf(
            PacketBuilder(0x02).u32(7).build(),
            PacketBuilder(0x04).u16(13).u8(0).u32(9).u8(1).bytes("ciao".toByteArray()).build(),
            PacketBuilder(0x10).bytes(ByteArray(116) { it.toByte() }).build(),
        )
        val cifrati = pacchetti.map { enc.encode(it, false) }
        assertFalse(cifrati[0].copyOf(5).contentEquals(pacchetti[0]))
        // La fase in chiaro precede i cifrati nello stesso buffer; la chiave vale da li' in poi.
        val filo = byteArrayOf(0xFD.toByte(), 2) + cifrati.reduce { a, b -> a + b }
        val dec = PacketDecoder(Packets.PLAIN_LEN)
        val ricevuti = ArrayList<ByteArray>()
        // A pezzi di 5 byte: header e corpi si spezzano tra una lettura e l'altra.
        for (pezzo in filo.toList().chunked(5)) {
            dec.feed(pezzo.toByteArray(), pezzo.size)
            while (true) {
                val p = dec.next() ?: break
                ricevuti += p
                if (p[0] == 0xFD.toByte()) { dec.setLengthMap(LUNGHEZZE_GC); dec.setKey(chiave) }
            }
        }
        assertEquals(4, ricevuti.size)
        assertArrayEquals(byteArrayOf(0xFD.toByte(), 2), ricevuti[0])
        pacchetti.forEachIndexed { i, p -> assertArrayEquals(p, ricevuti[i + 1]) }

        // Un header fuori tabella scarta il buffer e lo segnala.
        var saltati = 0
        val ignoto = PacketDecoder(Packets.PLAIN_LEN) { _, _, n, _ -> saltati = n }
        ignoto.feed(byteArrayOf(0x42, 1, 2), 3)
        assertNull(ignoto.next())
        assertEquals(3, saltati)
    }
}
