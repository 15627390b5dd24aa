/*
 * Feeds hand-built packets to one WorldState whose myVid is 1 and checks the state it keeps, from
 * entities and player points to shop, trade, safebox, refine, quest and chat, plus a path on a
 * small NavGrid. Each packet goes through handle at time 1000, and later checks in a test depend
 * on the packets handled before them.
 */
package com.bravonor.game.world

import com.bravonor.game.net.PacketBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WorldStateTest {
    private val w = WorldState().apply { myVid = 1 }

    private fun p(h: Int, f: PacketBuilder.() -> Unit) = PacketBuilder(h).apply(f).build()
    /**
     * The u16 reserved after the header byte is overwritten with the whole packet's size, low byte
     * first, so a 10-byte packet carries 10, 0 there.
     */
    private fun dinamico(h: Int, f: PacketBuilder.() -> Unit) =
        p(h) { u16(0); f() }.also { it[1] = it.size.toByte(); it[2] = (it.size shr 8).toByte() }
    private fun add(vid: Int, x: Int, race: Int) =
        p(1) { u32(vid); u32(200); bytes(ByteArray(8)); u32(x); u32(50); bytes(ByteArray(5)); u16(race); bytes(ByteArray(7)) }
    private fun handle(b: ByteArray) = w.handle(b, 1000)

    @Test fun entitaAggiunteMosseMorteETolte() {
        assertTrue(handle(add(7, 100, 101)))
        val e = w.entity(7)!!
        assertTrue(e.isMonster); assertEquals(0, e.level)
        assertTrue(handle(p(3) { u8(1); u8(0); u8(18); u32(7); u32(300); u32(50); u32(0); u32(1000) }))
        w.interpolate(1500)
        // At 1500, x is expected to sit midway between the spawn x of 100 and the moved-to x of
        // 300.
        assertEquals(200f, e.curX); assertEquals(90f, e.rotation)
        // A move for vid 99, which was never added, must report false.
        assertFalse(handle(p(3) { u8(1); u8(0); u8(0); u32(99); bytes(ByteArray(16)) }))
        handle(p(0x0E) { u32(7) })
        assertTrue(w.snapshot(1500).single().isDead)
        handle(p(2) { u32(7) })
        assertNull(w.entity(7))
        handle(add(7, 100, 9001))
        assertTrue(w.entity(7)!!.isNpc)
        // La correzione sul mio vid si conserva; le coordinate non positive no.
        handle(dinamico(5) { u32(1); u32(40); u32(60); u32(7); u32(0); u32(5) })
        assertArrayEquals(intArrayOf(40, 60), w.posizioneImposta)
        assertEquals(100f, w.entity(7)!!.curX)
    }

    @Test fun puntiOggettiEDanni() {
        // Field i holds i*10 except field 1, which holds 12, so each assertion matches exactly one
        // field: level 12, hpCur 50 from field 5, yang 110 from field 11.
        handle(p(0x10) { for (i in 0 until 29) u32(if (i == 1) 12 else i * 10) })
        assertEquals(12, w.level); assertEquals(50, w.hpCur); assertEquals(110L, w.inventario.yang)
        handle(p(0x11) { bytes(ByteArray(3)); u32(2); u8(5); u32(0); u32(7) })
        assertEquals(50, w.hpCur)
        // Unlike the update with 2 before it, this one with 1 and the value -3 is expected to
        // bring hpCur to 0.
        handle(p(0x11) { bytes(ByteArray(3)); u32(1); u8(5); u32(0); u32(-3) })
        assertEquals(0, w.hpCur)
        handle(p(0x14) { u8(1); u16(181); u32(10); u8(1); bytes(ByteArray(33)) })
        handle(p(0x14) { u8(1); u16(3); u32(27001); u8(5); bytes(ByteArray(33)) })
        handle(p(0x19) { u8(1); u16(3); u8(2); bytes(ByteArray(12)); u8(4); u16(-7); bytes(ByteArray(18)) })
        val inv = w.inventario.snapshot()
        assertEquals(SlotGioco(1, ItemInstance(10, 1)), inv.equip.single())
        assertEquals(2, inv.borsa.single().item.count)
        assertEquals(ItemAttr(4, -7, 0), inv.borsa.single().item.attrs.single())
        handle(p(0x1A) { u32(10); u32(20); u32(0); u32(1); u32(55) })
        assertEquals(GroundItem(55, 10f, 20f, 1), w.oggettiATerra[55])
        // The second removal of item 55 finds nothing and returns false.
        assertTrue(handle(p(0x1B) { u32(55) })); assertFalse(handle(p(0x1B) { u32(55) }))
        // Only the damage of 33 is expected; the entry with -1 is not kept.
        handle(p(0x87) { u32(7); u8(0x20); u32(-1) })
        handle(p(0x87) { u32(7); u8(0x20); u32(33) })
        assertEquals(listOf(Danno(7, 33, 0x20)), w.danni.toList())
    }

    @Test fun negozioScambioMagazzinoPotenziamento() {
        // Each entry is built with header 0 and then stripped of that byte, leaving 4 + 4 + 1 + 34
        // = 43 bytes.
        val voce = { v: Int -> p(0) { u32(v); u32(50); u8(1); bytes(ByteArray(34)) }.copyOfRange(1, 44) }
        handle(dinamico(0x26) { u8(0); u32(9); bytes(voce(27001)); bytes(voce(0)); bytes(voce(10)) })
        // The entry with vnum 0 is expected to be skipped, which leaves positions 0 and 2.
        assertEquals(listOf(0, 2), w.negozio.snapshot()!!.schede.single().oggetti.map { it.pos })
        handle(dinamico(0x26) { u8(5) })
        assertEquals(EsitoNegozio.SOLDI, w.negozio.snapshot()!!.esito)

        handle(add(9, 0, 2))
        val scambio = { sub: Int, mio: Int, a: Int, pos: Int -> p(0x2A) { u8(sub); u8(mio); u32(a); u8(0); u16(pos); u32(1); bytes(ByteArray(33)) } }
        handle(scambio(0, 0, 9, 0)); handle(scambio(4, 0, 1, 0)); handle(scambio(1, 1, 10, 3))
        val c = w.commercio.snapshot()
        assertTrue(c.attivo); assertEquals(9, c.vidAltro); assertFalse(c.luiAccetta); assertEquals(3, c.miei.single().pos)
        handle(scambio(5, 0, 0, 0))
        assertFalse(w.commercio.attivo)

        val chiediPin = dinamico(4) { u8(5); u32(0); u8(0); bytes("ShowMeSafeboxPassword".toByteArray() + 0) }
        handle(chiediPin)
        // That chat text is expected to raise chiedePin instead of reaching chat.
        assertTrue(w.magazzino.chiedePin); assertTrue(w.chat.isEmpty())
        handle(byteArrayOf(0x57))
        handle(chiediPin)
        assertTrue(w.magazzino.snapshot().pinRifiutato)
        // Size 3 is expected to give 15 cells; the item added at position 4 is then removed by
        // 0x56 with that position.
        handle(byteArrayOf(0x58, 3))
        handle(p(0x55) { u8(0); u16(4); u32(10); u8(1); bytes(ByteArray(42)) })
        assertEquals(15, w.magazzino.snapshot().caselle); assertEquals(4, w.magazzino.snapshot().slot.single().pos)
        handle(byteArrayOf(0x56, 4))
        assertTrue(w.magazzino.snapshot().slot.isEmpty())

        handle(p(0x77) { u8(2); u8(6); u32(0); u32(11); u8(1); u32(300); u32(90); u32(27001); u32(1); bytes(ByteArray(32)) })
        val r = w.potenziamento.snapshot()
        assertEquals(listOf(2, 6, 11, 90), listOf(r.tipo, r.cella, r.vnumRisultato, r.probabilita))
        assertEquals(listOf(MaterialeRefine(27001, 1)), r.materiali)
    }

    @Test fun percorsoNonAttraversaIMuri() {
        // Colonne 6 e 8 murate: la 7 è libera ma chiusa, e sulla griglia allargata la meta si sposta alla colonna 4.
        val nav = NavGrid.leggi("prova", ("PNAV".toByteArray() + byteArrayOf(1, 0, 10, 0) + ByteArray(8) +
            byteArrayOf(12, 0, 10, 0) + ByteArray(20) { if (it % 2 == 0) 2 else -128 }).inputStream())
        var da = floatArrayOf(15f, 55f)
        // Each waypoint must lie on a free straight line from the one before, starting at the
        // start point, so no step crosses a wall.
        for (p in nav.findPath(15f, 55f, 75f, 55f)!!) { assertTrue(nav.lineFree(da[0], da[1], p[0], p[1])); da = p }
    }

    @Test fun copioneDiQuestEChat() {
        handle(dinamico(0x2D) { u8(0); u16(0); bytes(" Ciao[ENTER]vuoi?[QUESTION 1;Si|2;No] ".toByteArray() + 0) })
        val q = w.quest.snapshot()!!
        // The outer spaces are expected to be dropped, [ENTER] to become a newline, and the
        // QUESTION tag to give its labels as choices.
        assertEquals("Ciao\nvuoi?", q.testo); assertEquals(listOf("Si", "No"), q.scelte); assertFalse(q.tastoChiusura)
        handle(dinamico(0x2D) { u8(0); u16(0); u8(0) })
        assertNull(w.quest.snapshot())
        handle(dinamico(4) { u8(0); u32(3); u8(1); bytes("[Aldo] : ciao : ok".toByteArray() + 0) })
        // The sender comes from the brackets, and the text is everything after the first ' : ',
        // with later ones kept.
        assertEquals(listOf("Aldo", "ciao : ok"), w.chat.single().let { listOf(it.mittente, it.testo) })
    }
}
