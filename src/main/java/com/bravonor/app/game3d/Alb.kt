package com.bravonor.app.game3d

import java.nio.Buffer
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Modello .alb di un albero: estremi del volume, nomi delle texture e tre sezioni
 * (rami, fronde, foglie) con vertici e indici già in buffer diretti.
 */
internal class Alb(
    /** Estremi del volume del modello (X,Y,Z). */
    val min: FloatArray,
    val max: FloatArray,
    /** Nomi delle texture referenziate dalle sezioni. */
    val texture: List<String>,
    val rami: Sezione,
    val fronde: Sezione,
    val foglie: Sezione
) {
    /**
     * Returns null for -1 (no texture) and for any index past the list.
     */
    fun nomeTextura(i: Int): String? = texture.getOrNull(i)

    /** Una sezione del modello: texture, soglia alfa, vertici e indici. */
    class Sezione(
        /** Indice nella lista texture, oppure -1 (255 nel file: nessuna texture). */
        val textura: Int,
        /** Soglia alfa del materiale. */
        val sogliaAlfa: Float,
        val numVertici: Int,
        val numIndici: Int,
        /** Vertici interleaved, `stride` byte ciascuno. */
        val vertici: ByteBuffer,
        /** Indici da 4 byte. */
        val indici: ByteBuffer
    )

    companion object {
        fun leggi(dati: ByteArray): Alb? {
            val buf = ByteBuffer.wrap(dati).order(ByteOrder.LITTLE_ENDIAN)
            // Only a missing or wrong magic returns null; a header cut short later throws
            // BufferUnderflowException instead.
            if (buf.remaining() < 4) return null
            val magia = ByteArray(4).also { buf.get(it) }
            if (String(magia) != "ALB1") return null

            // Two 16-bit header fields are read only to skip them.
            buf.short
            buf.short
            val min = FloatArray(3) { buf.float }
            val max = FloatArray(3) { buf.float }
            val numTex = buf.get().toInt() and 0xFF
            val nomi = ArrayList<String>(numTex)
            repeat(numTex) {
                // Each name has a one-byte unsigned length prefix, so it is at most 255 bytes.
                val len = buf.get().toInt() and 0xFF
                val b = ByteArray(len).also { buf.get(it) }
                nomi.add(String(b, Charsets.US_ASCII))
            }
            // The sections follow in this fixed order. Leaf vertices take 44 bytes and the others
            // 36, so 10 leaf vertices occupy 440 bytes.
            val rami = leggiSezione(buf, stride = 36)
            val fronde = leggiSezione(buf, stride = 36)
            val foglie = leggiSezione(buf, stride = 44)
            return Alb(min, max, nomi, rami, fronde, foglie)
        }

        private fun leggiSezione(buf: ByteBuffer, stride: Int): Sezione {
            val tex = buf.get().toInt() and 0xFF
            val alfa = buf.float
            val nv = buf.int
            val ni = buf.int
            val texIdx = if (tex == 0xFF) -1 else tex
            // Long arithmetic keeps nv times stride from overflowing Int. The check runs before
            // any allocation, so a negative or oversized count throws BufferUnderflowException,
            // which leggi does not catch.
            if (nv < 0 || ni < 0 ||
                nv.toLong() * stride + ni.toLong() * 4 > buf.remaining()
            ) throw BufferUnderflowException()
            val verts = ByteArray(nv * stride).also { buf.get(it, 0, it.size) }
            val idx = ByteArray(ni * 4).also { buf.get(it, 0, it.size) }
            return Sezione(texIdx, alfa, nv, ni, diretto(verts), diretto(idx))
        }

        private fun diretto(array: ByteArray): ByteBuffer =
            ByteBuffer.allocateDirect(array.size)
                .order(ByteOrder.nativeOrder()).apply {
                    // After the rewind the position is 0 and the limit equals the array size,
                    // ready for reading from the start.
                    put(array)
                    (this as Buffer).rewind()
                }
    }
}
