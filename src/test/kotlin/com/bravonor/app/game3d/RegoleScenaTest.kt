/*
 * Tests the 3D scene's file readers and maths helpers: Alb tree models, Altezze heights, Acqua
 * water grids, the JSON effect format, the sky colour by height, and the curve, waypoint and
 * rotation helpers for particles. Binary inputs are built with `le` in little-endian, except the
 * 4-byte magic at the start of the height and water files, which is written big-endian. Each
 * reader is checked three ways: a valid file, a wrong magic or version (null) and a cut-off file
 * (exception).
 */
package com.bravonor.app.game3d

import java.io.EOFException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RegoleScenaTest {
    /**
     * Allocates n bytes, runs f and returns the whole backing array, so any bytes f does not write
     * stay zero.
     */
    private fun le(n: Int, f: ByteBuffer.() -> Unit) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN).apply(f).array()

    @Test fun albLeggeTextureESezioniERifiutaIlResto() {
        // A section is a 13-byte header (texture byte, float 128, vertex count, index count)
        // followed by nv × stride vertex bytes and ni × 4 index bytes, all zero.
        fun sezione(tex: Int, nv: Int, ni: Int, stride: Int) = le(13 + nv * stride + ni * 4) { put(tex.toByte()); putFloat(128f); putInt(nv); putInt(ni) }
        // The 36 bytes after "ALB1" are two shorts, six floats with values 0 to 5, a byte 1, then
        // a length 6 and the six bytes of "foglia": 2 + 2 + 24 + 1 + 1 + 6 = 36.
        val testa = "ALB1".toByteArray() + le(36) { putShort(1); putShort(0); repeat(6) { putFloat(it.toFloat()) }; put(1); put(6); put("foglia".toByteArray()) }
        // The first section has 1 vertex and 3 indices, the second has texture byte 255 and no
        // data, and the third uses a 44-byte stride.
        val alb = Alb.leggi(testa + sezione(0, 1, 3, 36) + sezione(255, 0, 0, 36) + sezione(0, 0, 0, 44))!!
        assertEquals("foglia", alb.nomeTextura(alb.rami.textura))
        // One vertex at stride 36 leaves exactly 36 bytes in the vertex buffer.
        assertEquals(1, alb.rami.numVertici); assertEquals(36, alb.rami.vertici.remaining())
        // Texture byte 255 comes back as −1.
        assertEquals(-1, alb.fronde.textura)
        // A different magic gives null rather than an exception.
        assertNull(Alb.leggi("ALB2".toByteArray() + testa.copyOfRange(4, 36)))
        // A section cut to 20 bytes makes the reader run past the buffer, and the underflow is
        // thrown to the caller instead of giving null.
        assertEquals(BufferUnderflowException::class.java, runCatching { Alb.leggi(testa + sezione(0, 1, 3, 36).copyOf(20)) }.exceptionOrNull()?.javaClass)
    }

    @Test fun altezzeInterpolaTraIVerticiELimitaAiBordi() {
        // After the magic come 28 bytes: version, two shorts of 2 for the grid size, base 100 and
        // 200, step 10, scale 0.5, then four heights 0, 2, 4, 6 (2 + 2 + 2 + 4 + 4 + 2 + 4 + 8 =
        // 28).
        fun file(versione: Int) = le(4) { order(ByteOrder.BIG_ENDIAN); putInt(0x50414C54) } + le(28) {
            putShort(versione.toShort()); putShort(2); putShort(2); putInt(100); putInt(200); putShort(10); putFloat(0.5f)
            putShort(0); putShort(2); putShort(4); putShort(6)
        }
        val a = Altezze.leggi(file(1).inputStream())!!
        // (105, 205) is half a step from the base on both axes; scaled by 0.5 the corners are 0,
        // 1, 2 and 3, and their middle is the average, 1.5.
        assertEquals(1.5f, a.quota(105f, 205f), 1e-4f)
        // A point beyond the grid is limited to its far corner: 6 × 0.5 = 3.
        assertEquals(3f, a.quota(1000f, 1000f), 1e-4f)
        assertNull(Altezze.leggi(file(2).inputStream()))
    }

    @Test fun acquaLeggeLeQuoteSenzaSegnoERifiutaIlResto() {
        fun file(magia: Int, versione: Int) = le(4) { order(ByteOrder.BIG_ENDIAN); putInt(magia) } + le(28) {
            // A negative base and negative shorts test sign handling: the base stays signed, while
            // the cells are read as unsigned.
            putShort(versione.toShort()); putShort(2); putShort(2); putInt(-64); putInt(300); putShort(25); putFloat(0.5f)
            putShort(7); putShort(-1); putShort(0x1234); putShort(-2)
        }
        val g = Acqua.leggi(file(0x50414351, 1).inputStream())!!
        assertEquals(listOf(2, 2, -64, 300, 25), listOf(g.colonne, g.righe, g.baseX, g.baseY, g.passo)); assertEquals(0.5f, g.scala, 0f)
        // −1 and −2 come back as 0xFFFF and 0xFFFE, and the cells come back in write order as
        // cella(0,0), (0,1), (1,0), (1,1).
        assertEquals(listOf(7, 0xFFFF, 0x1234, 0xFFFE), listOf(g.cella(0, 0), g.cella(0, 1), g.cella(1, 0), g.cella(1, 1)))
        // The height file's magic is rejected here, and so is version 2.
        assertNull(Acqua.leggi(file(0x50414C54, 1).inputStream())); assertNull(Acqua.leggi(file(0x50414351, 2).inputStream()))
        // Cutting the 32-byte file to 30 bytes throws EOFException, so the stream is read for the
        // exact length.
        assertEquals(EOFException::class.java, runCatching { Acqua.leggi(file(0x50414351, 1).copyOf(30).inputStream()) }.exceptionOrNull()?.javaClass)
    }

    @Test fun fxLeggeEmettitoriECurveDalJson() {
        val json = """{"emitters":[{"maxCount":8,"cycle":1.5,"loop":true,"tex":"scintilla.png","boxSize":[1,2,3],
            "waypoints":[[0,0,0,0],[1,0,5,0]],"cycleCurves":{"alpha":[[0,0],[1,255]]},"lifeCurves":{"size":[[0,4]]}}]}"""
        val e = EffettoRefine.leggiFx(json.byteInputStream()).emitters.single()
        assertEquals(listOf(8, 1.5f, true, "scintilla.png", listOf(1f, 2f, 3f)), listOf(e.maxCount, e.cycle, e.loop, e.tex, e.boxSize))
        assertEquals(listOf(listOf(0f, 0f), listOf(1f, 255f)), e.cycleCurves["alpha"]); assertEquals(listOf(1f, 0f, 5f, 0f), e.waypoints[1])
        // A curve with a single point gives its value, 4, at any time.
        assertEquals(4f, curva(e.lifeCurves["size"], 0.3f), 0f)
        // Broken JSON must fail; the type of the exception is not checked.
        assertEquals(true, runCatching { EffettoRefine.leggiFx("{\"emitters\":[".byteInputStream()) }.isFailure)
    }

    @Test fun cieloSfumaDallOrizzonteAlloZenit() {
        // Heights outside 0..1 are exercised on both sides.
        assertArrayEquals(floatArrayOf(0.094118f, 0.286275f, 0.658824f), Cielo.colore(1.5f), 0f)
        assertArrayEquals(floatArrayOf(0.6921565f, 0.7333335f, 0.8117645f), Cielo.colore(-0.5f), 1e-5f)
        // h 0.125: metà strada tra l'orizzonte (h 0) e la fascia di h 0.25.
        assertArrayEquals(floatArrayOf(0.7098035f, 0.790196f, 0.9411765f), Cielo.colore(0.125f), 1e-5f)
    }

    @Test fun curveWaypointERotazioniDelleParticelle() {
        // Points are (time, value): rising from 0 to 10 at time 1 and falling back to 0 at time 2.
        val c = listOf(listOf(0f, 0f), listOf(1f, 10f), listOf(2f, 0f))
        // With no curve the value is 0.
        assertEquals(0f, curva(null, 1f), 0f)
        // Linear between points: 0.5 and 1.5 both give 5, and a time past the last point gives the
        // last value, 0.
        assertEquals(5f, curva(c, 0.5f), 1e-5f); assertEquals(5f, curva(c, 1.5f), 1e-5f); assertEquals(0f, curva(c, 9f), 0f)
        val out = FloatArray(3)
        // Each waypoint is time then x, y, z; at time 1, halfway from (0, 0, 0) to (2, 4, 6), the
        // result is (1, 2, 3).
        waypoint(listOf(listOf(0f, 0f, 0f, 0f), listOf(2f, 2f, 4f, 6f)), 1f, out)
        assertArrayEquals(floatArrayOf(1f, 2f, 3f), out, 1e-5f)
        val v = floatArrayOf(1f, 0f, 0f)
        ruotaAttorno(v, floatArrayOf(0f, 1f, 0f), 90f)
        // Turning (1, 0, 0) by 90° about +y gives (0, 0, −1), the right-hand direction.
        assertArrayEquals(floatArrayOf(0f, 0f, -1f), v, 1e-5f)
    }
}
