package com.bravonor.app.game3d

import com.google.android.filament.Engine
import com.google.android.filament.Skybox
import com.google.android.filament.Texture

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.abs

/**
 * Cielo PROCEDURALE: un gradiente di colori in base all'altezza della direzione
 * di vista, cotto in una cubemap per lo Skybox di Filament e in una tabella 2D.
 *
 * Mappatura cielo → cubo:
 *  • h = y / max(|x|, |z|): orizzonte a 0, zenit a +1 e oltre, sotto l'orizzonte h < 0.
 */
object Cielo {

    private const val LATO = 128

    private const val LUMINANZA = 30000f

    /** Correzione per canale (R, G, B) applicata ai colori prima di InversaAces. */
    private val CALIBRAZIONE = floatArrayOf(1.1312f, 1.1178f, 1.0885f)

    /** Esposizione: moltiplicata per LUMINANZA dà SCALA_SCHERMO. */
    const val ESPOSIZIONE = 1f / 38400f

    /** Scala dei texel della cubemap: ESPOSIZIONE × LUMINANZA. */
    val SCALA_SCHERMO get() = ESPOSIZIONE * LUMINANZA

    /** Fasce di colore del gradiente, dallo zenit (h=1) a sotto l'orizzonte (h≤−1). */
    private val FASCE = arrayOf(
        floatArrayOf(0.094118f, 0.286275f, 0.658824f), // h=1     zenit
        floatArrayOf(0.231373f, 0.403922f, 0.729412f), // h=0.75
        floatArrayOf(0.376471f, 0.498039f, 0.729412f), // h=0.5
        floatArrayOf(0.568627f, 0.678431f, 0.882353f), // h=0.25
        floatArrayOf(0.85098f, 0.901961f, 1.0f),       // h=0     orizzonte
        floatArrayOf(0.533333f, 0.564706f, 0.623529f), // h≤−1    sotto l'orizzonte
    )

    /** Gradiente di cielo in funzione di h (da zenit a sotto l'orizzonte). */
    fun colore(h: Float): FloatArray {
        if (h >= 1f) return FASCE[0]
        // Below the horizon it blends toward the lowest band and reaches it at h = −1. For
        // example, h = −0.5 gives the midpoint of FASCE[4] and FASCE[5].
        if (h <= 0f) return mescola(FASCE[4], FASCE[5], (-h).coerceIn(0f, 1f))
        val x = h * 4f
        // For h = 0.6, x = 2.4 and i = 2, so it blends FASCE[2] (h=0.5) toward FASCE[1] (h=0.75)
        // with t = 0.4. The cap keeps 3 − i ≥ 0.
        val i = x.toInt().coerceAtMost(3)
        return mescola(FASCE[4 - i], FASCE[3 - i], x - i)
    }

    fun crea(engine: Engine): Skybox {
        // Each texel is four 16-bit halves (8 bytes), and there are 6 faces, so each face takes
        // 128 × 128 × 8 = 131072 bytes.
        val buf = ByteBuffer.allocateDirect(LATO * LATO * 8 * 6).order(ByteOrder.nativeOrder())
        for (f in 0 until 6) {
            for (v in 0 until LATO) for (u in 0 until LATO) {
                val d = direzione(f, u, v)
                val hor = maxOf(abs(d[0]), abs(d[2]))
                // hor near zero means a straight vertical direction; the guard avoids dividing by
                // zero and treats it as the zenith.
                val c = perSchermo(colore(if (hor > 1e-6f) d[1] / hor else 1f))
                // i texel si dividono per SCALA_SCHERMO; lo Skybox li rimoltiplica per LUMINANZA
                buf.putShort(half(c[0] / SCALA_SCHERMO))
                buf.putShort(half(c[1] / SCALA_SCHERMO))
                buf.putShort(half(c[2] / SCALA_SCHERMO))
                buf.putShort(half(1f))
            }
        }
        // The puts leave the position at the end, so it must go back to 0 before the upload.
        buf.rewind()
        val tex = Texture.Builder()
            .width(LATO).height(LATO).levels(1)
            .sampler(Texture.Sampler.SAMPLER_CUBEMAP)
            .format(Texture.InternalFormat.RGBA16F)
            .build(engine)
        // Face f starts at f × 131072 bytes, matching the face order used when filling buf.
        val off = IntArray(6) { it * LATO * LATO * 8 }
        tex.setImage(engine, 0,
            Texture.PixelBufferDescriptor(buf, Texture.Format.RGBA, Texture.Type.HALF, 1, 0, 0, 0, null, null), off)
        // SCALA_SCHERMO = 30000/38400 = 0.78125, so the stored texels are c × 1.28.
        return Skybox.Builder().environment(tex).showSun(false).intensity(LUMINANZA).build(engine)
    }

    /** Tabella cielo 256×32: x → h ∈ [−1..1], y → mescola verso il bianco. */
    fun tabella(engine: Engine): Texture {
        val W = 256; val H = 32
        val buf = ByteBuffer.allocateDirect(W * H * 8).order(ByteOrder.nativeOrder())
        for (y in 0 until H) {
            val vd = y.toFloat() / (H - 1)          // 0 = colore pieno, 1 = bianco
            for (x in 0 until W) {
                // x = 0 gives h = −1 and x = 255 gives h = +1.
                val h = (x.toFloat() / (W - 1)) * 2f - 1f  // da -1 a +1
                val g = colore(h)
                val c = perSchermo(floatArrayOf(g[0] * (1f - vd) + vd,
                    g[1] * (1f - vd) + vd, g[2] * (1f - vd) + vd))
                buf.putShort(half(c[0])); buf.putShort(half(c[1]))
                buf.putShort(half(c[2])); buf.putShort(half(1f))
            }
        }
        buf.rewind()
        val tex = Texture.Builder()
            .width(W).height(H).levels(1)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(Texture.InternalFormat.RGBA16F)
            .build(engine)
        // These values are not divided by SCALA_SCHERMO, unlike those in the cubemap.
        tex.setImage(engine, 0, Texture.PixelBufferDescriptor(buf, Texture.Format.RGBA, Texture.Type.HALF))
        return tex
    }

    /** → spazio schermo con la calibrazione sopra. */
    private fun perSchermo(c: FloatArray): FloatArray {
        val a = floatArrayOf(c[0] / CALIBRAZIONE[0], c[1] / CALIBRAZIONE[1], c[2] / CALIBRAZIONE[2])
        return InversaAces.lineare(a)
    }

    private fun mescola(a: FloatArray, b: FloatArray, t: Float) =
        floatArrayOf(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t)

    /** Direzione (non normalizzata) del texel (faccia, colonna, riga) nelle 6 facce del cubo. */
    private fun direzione(faccia: Int, c: Int, r: Int): FloatArray {
        val u = (c + 0.5f) * 2f / LATO - 1f
        // Texel centres are sampled, so row 0 gives v = 1 − 1/128, never exactly 1.
        val v = 1f - (r + 0.5f) * 2f / LATO      // v=1 in alto → y=+1 (zenit)
        return when (faccia) {
            0 -> floatArrayOf(1f, v, -u)
            1 -> floatArrayOf(-1f, v, u)
            2 -> floatArrayOf(u, 1f, -v)
            3 -> floatArrayOf(u, -1f, v)
            4 -> floatArrayOf(u, v, 1f)
            else -> floatArrayOf(-u, v, -1f)
        }
    }

    /** float → half. Sotto normale → ±0; esponente troppo grande → esponente massimo finito. */
    private fun half(f: Float): Short {
        val b = java.lang.Float.floatToIntBits(f)
        val s = (b ushr 16) and 0x8000
        var e = (b ushr 23) and 0xff
        val m = (b ushr 13) and 0x3ff
        // This rebiases the exponent from 127 to 15. The mantissa is truncated, not rounded.
        e -= 127 - 15
        if (e <= 0) return s.toShort()          // sotto normale → 0
        // Infinity becomes ±32768 (exponent 30, mantissa 0).
        if (e >= 31) e = 30                     // sopra → esponente massimo finito
        return (s or (e shl 10) or m).toShort()
    }
}
