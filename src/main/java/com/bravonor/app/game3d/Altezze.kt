package com.bravonor.app.game3d

import android.content.Context
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Mappa delle altitudini di una mappa, letta dal file binario
 * "mappe/{mappa}_altezze.bin" negli asset.
 *
 * Oltre a `quota(x, y)` espone i vertici interi — `vertice(r, c)` —
 * per chi ha bisogno dei valori della griglia invece dell'interpolazione
 * bilineare.
 *
 * Layout binario:
 *   magic (u32 big-endian), versione (u16), colonne (u16), righe (u16),
 *   baseX (i32), baseY (i32), passo (u16),
 *   scala (f32), dati (colonne*righe u16).
 * Tutti i campi dopo il magic sono little-endian.
 * La quota reale in unita' di gioco e' `uint16 * scala` (es.
 * scala=0.0625 → ogni punto del grezzo vale 1/16 di unita' di gioco).
 */
class Altezze private constructor(
    val colonne: Int,
    val righe: Int,
    val baseX: Int,
    val baseY: Int,
    val passo: Int,
    private val scala: Float,
    private val grezze: ShortArray,
) {

    /** Valore al vertice (r, c) — indici interi, limitati ai bordi della griglia. */
    fun vertice(r: Int, c: Int): Float {
        // Indices outside the grid are clamped to the nearest edge; with zero rows or columns the
        // range is empty and coerceIn throws.
        val rr = r.coerceIn(0, righe - 1)
        val cc = c.coerceIn(0, colonne - 1)
        // The mask reads the stored short as unsigned: raw -1 becomes 65535, which with scala
        // 0.0625 gives 4095.9375.
        return (grezze[rr * colonne + cc].toInt() and 0xFFFF) * scala
    }

    /**
     * Quota (unita' di gioco) nel punto (x, y) in coordinate di gioco,
     * interpolata bilinearmente tra i quattro vertici che circondano
     * quel punto. Fuori da quanto coperto dal file si "clamp"-a al
     * vertice di confine (vedi [vertice]).
     */
    fun quota(x: Float, y: Float): Float {
        val fx = (x - baseX) / passo
        val fy = (y - baseY) / passo
        // Clamping to colonne - 2 keeps c0 + 1 inside the grid, so at least two columns and two
        // rows are needed.
        val c0 = fx.toInt().coerceIn(0, colonne - 2)
        val r0 = fy.toInt().coerceIn(0, righe - 2)
        // tx outside [0, 1] is clamped, so points beyond the grid take the edge value: with 10
        // columns, fx 12.3 gives c0 8 and tx 1, that is column 9.
        val tx = (fx - c0).coerceIn(0f, 1f)
        val ty = (fy - r0).coerceIn(0f, 1f)

        val q00 = vertice(r0, c0)
        val q01 = vertice(r0, c0 + 1)
        val q10 = vertice(r0 + 1, c0)
        val q11 = vertice(r0 + 1, c0 + 1)

        val top = q00 * (1f - tx) + q01 * tx
        val bot = q10 * (1f - tx) + q11 * tx
        return top * (1f - ty) + bot * ty
    }

    companion object {
        private const val MAGIC = 1346456660

        /** Legge il file `{mappa}_altezze.bin`, o `null` se manca o non e' leggibile. */
        fun da(ctx: Context, mappa: String): Altezze? = try {
            ctx.assets.open("mappe/${mappa}_altezze.bin").use { leggi(it) }
        } catch (e: Exception) {
            null
        }

        internal fun leggi(input: InputStream): Altezze? {
            // readInt is big-endian, matching the magic; every later field is assembled
            // little-endian by hand.
            val ds = DataInputStream(input as? BufferedInputStream ?: BufferedInputStream(input))

            if (ds.readInt() != MAGIC) return null
            if (leggiU16(ds) != 1) return null       // versione non gestita

            val colonne = leggiU16(ds)
            val righe = leggiU16(ds)
            val baseX = leggiI32(ds)
            val baseY = leggiI32(ds)
            val passo = leggiU16(ds)
            val scala = Float.fromBits(leggiI32(ds))

            val n = colonne * righe
            val bytes = ByteArray(n * 2)
            // A short file makes readFully throw EOFException, which da turns into null.
            ds.readFully(bytes)
            val grezze = ShortArray(n)
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(grezze)

            return Altezze(colonne, righe, baseX, baseY, passo, scala, grezze)
        }

        private fun leggiU16(ds: DataInputStream): Int {
            val b0 = ds.readUnsignedByte()
            val b1 = ds.readUnsignedByte()
            // Bytes 0x34, 0x12 give 0x1234.
            return b0 or (b1 shl 8)
        }

        private fun leggiI32(ds: DataInputStream): Int {
            var v = 0
            // The fourth byte lands in bits 24..31, so negative values keep their sign: FF FF FF
            // FF gives -1.
            for (i in 0 until 4) v = v or (ds.readUnsignedByte() shl (8 * i))
            return v
        }
    }
}
