package com.bravonor.game.world

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.hypot
import kotlin.random.Random

/**
 * Il mondo finto della dimostrazione senza server: attorno a (x, y) mette un NPC, un giocatore e
 * qualche mostro, e ogni tanto fa girare un mostro. Tutto passa da [WorldState.handle], con gli
 * stessi pacchetti che manderebbe il server (CHARACTER_ADD, ADDITIONAL_INFO, CHARACTER_MOVE).
 */
class MondoFinto(private val world: WorldState, private val x: Float, private val y: Float) {

    private val caso = Random(7)
    /** vid del mostro → punto in cui è nato, attorno al quale gira. */
    private val mostri = LinkedHashMap<Int, FloatArray>()
    private var prossimaMossa = 0L

    fun popola() {
        aggiungi(2, 9001, "Mercante", 50, x + 400f, y - 300f)
        aggiungi(3, 1, "Viandante", 30, x - 500f, y + 200f)
        for (i in 0 until 6) {
            val vid = 10 + i
            val mx = x + caso.nextInt(-2000, 2000); val my = y + caso.nextInt(-2000, 2000)
            aggiungi(vid, 101 + i % 3, "Lupo", 5 + i, mx, my)
            mostri[vid] = floatArrayOf(mx, my)
        }
    }

    /** Ogni [PASSO_MS] un mostro si sposta verso un punto vicino a dove è nato. */
    fun tick(nowMs: Long) {
        if (nowMs < prossimaMossa || mostri.isEmpty()) return
        prossimaMossa = nowMs + PASSO_MS
        val (vid, casa) = mostri.entries.elementAt(caso.nextInt(mostri.size)).toPair()
        val e = world.entity(vid) ?: return
        val nx = casa[0] + caso.nextInt(-600, 600); val ny = casa[1] + caso.nextInt(-600, 600)
        val durata = (hypot(nx - e.curX, ny - e.curY) / VELOCITA * 1000).toLong()
        world.handle(pacchetto(24, 0x03) { put(1, Func.MOVE.toByte()); putInt(4, vid)
            putInt(8, nx.toInt()); putInt(12, ny.toInt()); putInt(20, durata.toInt()) }, nowMs)
    }

    private fun aggiungi(vid: Int, razza: Int, nome: String, livello: Int, px: Float, py: Float) {
        world.handle(pacchetto(39, 0x01) { putInt(1, vid); putInt(5, livello)
            putInt(17, px.toInt()); putInt(21, py.toInt()); putShort(30, razza.toShort())
            put(32, 100); put(33, 100) }, 0L)
        world.handle(pacchetto(70, 0x88) { putInt(1, vid)
            nome.toByteArray().forEachIndexed { i, b -> put(5 + i, b) }; putInt(55, livello) }, 0L)
    }

    private fun pacchetto(lung: Int, header: Int, campi: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(lung).order(ByteOrder.LITTLE_ENDIAN).apply { put(0, header.toByte()); campi() }.array()

    private companion object {
        const val PASSO_MS = 1500L
        /** Unità di mappa al secondo. */
        const val VELOCITA = 300f
    }
}
