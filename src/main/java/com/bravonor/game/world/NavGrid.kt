package com.bravonor.game.world

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.util.PriorityQueue
import kotlin.math.max
import kotlin.math.sqrt

/**
 * La mesh di navigazione di una mappa: che quadrette del terreno si possono calpestare.
 *
 * Si cammina al centro delle quadrette libere.
 */
class NavGrid private constructor(
    val mapName: String,
    val cell: Int,
    val baseX: Int,
    val baseY: Int,
    val cols: Int,
    val rows: Int,
    private val bloccate: LongArray,
) {
    /** Le bloccate allargate di una quadrella in ogni direzione: i percorsi si cercano prima qui. */
    private val erose: LongArray = erodi()

    /** È pieno lì? `true` anche oltre il bordo: di là non si va. */
    fun cellBlocked(r: Int, c: Int): Boolean =
        if (dentro(r, c)) bit(bloccate, r, c) else true

    /** È pieno qui? Come [cellBlocked], da coordinate-mondo. */
    fun isBlocked(x: Float, y: Float): Boolean {
        val c = colonna(x)
        val r = riga(y)
        if (!dentro(r, c)) return true
        return bit(bloccate, r, c)
    }

    /** C'è un passo da `(x0,y0)` a `(x1,y1)` senza spigoli? (LOS su griglia.)
     *
     * Si guarda sulle bloccate VERE, non sulle erose. */
    fun lineFree(x0: Float, y0: Float, x1: Float, y1: Float): Boolean = lineFreeSu(bloccate, x0, y0, x1, y1)

    /**
     * Il percorso per andare lì, come lista di punti in coordinate-mondo da percorrere in
     * linea retta.
     *
     * `null` se non c'è strada. Lista vuota se non c'è nessun passo da fare e la meta è bloccata o non si vede.
     */
    fun findPath(x0: Float, y0: Float, x1: Float, y1: Float): List<FloatArray>? {
        // Prima sulla mesh allargata; se lì non c'è strada, su quella vera.
        for (g in arrayOf(erose, bloccate)) {
            // A start or goal that the widened grid cannot free within the search radius skips to
            // the true grid rather than failing.
            val start = liberaPiuVicina(g, riga(y0), colonna(x0)) ?: continue
            val meta = liberaPiuVicina(g, riga(y1), colonna(x1)) ?: continue
            val grezzo = astar(g, start, meta) ?: continue
            // Shortcuts are tested on the same grid the path was found on, so a path on the
            // widened grid keeps its one-cell margin.
            return semplifica(g, grezzo, x1, y1)
        }
        return null
    }

    // ------------------------------------------------------------------
    // Geometria
    // ------------------------------------------------------------------

    private fun colonna(x: Float): Int = Math.floorDiv((x - baseX).toInt(), cell)
    private fun riga(y: Float): Int = Math.floorDiv((y - baseY).toInt(), cell)

    /**
     * This gives the cell centre, e.g. cell 50, baseX 0, c 2 gives 125.
     */
    private fun mondoX(c: Int): Float = (baseX + c * cell + cell / 2).toFloat()
    private fun mondoY(r: Int): Float = (baseY + r * cell + cell / 2).toFloat()

    private fun dentro(r: Int, c: Int): Boolean = r in 0 until rows && c in 0 until cols
    private fun indice(r: Int, c: Int): Int = r * cols + c

    private fun bit(g: LongArray, r: Int, c: Int): Boolean {
        val i = indice(r, c)
        // Cell i is bit i%64 of word i/64, e.g. i 70 is word 1, bit 6.
        return g[i ushr 6] and (1L shl (i and 63)) != 0L
    }

    private fun setBit(g: LongArray, r: Int, c: Int) {
        val i = indice(r, c)
        g[i ushr 6] = g[i ushr 6] or (1L shl (i and 63))
    }

    /**
     * La mesh allargata: ogni bloccata si mangia le otto vicine.
     */
    private fun erodi(): LongArray {
        // Writes go to a copy while reads come from bloccate, so a freshly widened cell never
        // widens further.
        val g = bloccate.copyOf()
        for (r in 0 until rows) {
            for (c in 0 until cols) {
                // Solo le bloccate VERE allargano: chi parte già rosicchiato non diventa pieno.
                if (!bit(bloccate, r, c)) continue
                for (dr in -1..1) for (dc in -1..1) {
                    val rr = r + dr
                    val cc = c + dc
                    if (dentro(rr, cc)) setBit(g, rr, cc)
                }
            }
        }
        return g
    }

    // ------------------------------------------------------------------
    // Linea di vista
    // ------------------------------------------------------------------

    /** La linea fra i due punti passa tutta dove ci si cammina? */
    private fun lineFreeSu(g: LongArray, x0: Float, y0: Float, x1: Float, y1: Float): Boolean {
        val dx = x1 - x0
        val dy = y1 - y0
        // un passo ogni mezza quadrella
        val passi = (max(kotlin.math.abs(dx), kotlin.math.abs(dy)) / (cell / 2f)).toInt() + 1
        for (i in 0..passi) {
            val t = i.toFloat() / passi
            val x = x0 + dx * t
            val y = y0 + dy * t
            val r = riga(y)
            val c = colonna(x)
            // Leaving the grid counts as hitting a wall.
            if (!dentro(r, c) || bit(g, r, c)) return false
        }
        return true
    }

    // ------------------------------------------------------------------
    // A* (otto direzioni)
    // ------------------------------------------------------------------

    /**
     * La quadrella libera più vicina a `(r, c)`, cercata ad anelli sempre più larghi fino a
     * [raggioMax]; `null` se non ce n'è.
     */
    private fun liberaPiuVicina(g: LongArray, r: Int, c: Int, raggioMax: Int = 12): Int? {
        if (dentro(r, c) && !bit(g, r, c)) return indice(r, c)
        for (raggio in 1..raggioMax) {
            var migliore = -1
            var dist = Int.MAX_VALUE
            for (dr in -raggio..raggio) {
                // Il guscio sta solo agli orli: non si ricerca la scatola piena ogni volta.
                val colonne = if (kotlin.math.abs(dr) < raggio) {
                    intArrayOf(-raggio, raggio)
                } else {
                    IntArray(raggio * 2 + 1) { it - raggio }
                }
                for (dc in colonne) {
                    val rr = r + dr
                    val cc = c + dc
                    if (dentro(rr, cc) && !bit(g, rr, cc)) {
                        val d = dr * dr + dc * dc
                        if (d < dist) {
                            dist = d
                            migliore = indice(rr, cc)
                        }
                    }
                }
            }
            if (migliore >= 0) return migliore
        }
        return null
    }

    private fun astar(g: LongArray, partenza: Int, arrivo: Int): IntArray? {
        // A single cell makes semplifica return only the goal, or an empty list if the goal is
        // blocked.
        if (partenza == arrivo) return intArrayOf(partenza)
        val arrR = arrivo / cols
        val arrC = arrivo % cols

        // Costo fra due quadrelle vicine: dritto è 1, in diagonale radice(2).
        val costoMigliore = HashMap<Int, Float>(4096)
        val daDove = HashMap<Int, Int>(4096)
        val aperti = PriorityQueue<Nodo>(1024) { a, b -> a.f.compareTo(b.f) }

        costoMigliore[partenza] = 0f
        aperti.add(Nodo(partenza, 0f))
        var visti = 0

        while (aperti.isNotEmpty()) {
            val nodo = aperti.poll()!!
            val cella = nodo.cella
            // The goal is tested only when popped. With PESO_EURISTICA above 1 the path found need
            // not be the shortest.
            if (cella == arrivo) return ricostruisci(daDove, partenza, arrivo)
            // Pops are counted, stale duplicates included. Past the cap the search gives up with
            // null.
            if (++visti > MAX_NODI) return null
            // The queue keeps duplicates, so a stale entry expands with the cell's current best
            // cost, not the cost it was queued with.
            val costo = costoMigliore[cella] ?: continue

            val r = cella / cols
            val c = cella % cols
            for (d in DIREZIONI) {
                val rr = r + d[0]
                val cc = c + d[1]
                // A diagonal step checks only its target cell, not the two straight neighbours it
                // passes between.
                if (!dentro(rr, cc) || bit(g, rr, cc)) continue
                val idx = indice(rr, cc)
                val nuovo = costo + if (d[0] != 0 && d[1] != 0) DIAGONALE else 1f
                if (nuovo >= (costoMigliore[idx] ?: Float.MAX_VALUE)) continue
                costoMigliore[idx] = nuovo
                daDove[idx] = cella
                val h = euristica(idx, arrR, arrC)
                // f is the cost so far plus the weighted straight-line estimate.
                aperti.add(Nodo(idx, nuovo + h * PESO_EURISTICA))
            }
        }
        return null
    }

    private class Nodo(val cella: Int, val f: Float)

    /** Distanza in linea d'aria, in quadrelle, fino all'arrivo. */
    private fun euristica(cella: Int, arrR: Int, arrC: Int): Float {
        val r = cella / cols
        val c = cella % cols
        val dr = r - arrR
        val dc = c - arrC
        /**
         * E.g. 3 rows and 4 columns away gives 5.
         */
        return sqrt((dr * dr + dc * dc).toFloat())
    }

    private fun ricostruisci(daDove: Map<Int, Int>, partenza: Int, arrivo: Int): IntArray {
        val via = ArrayList<Int>()
        var cella = arrivo
        while (cella != partenza) {
            via.add(cella)
            cella = daDove[cella] ?: break
        }
        via.add(partenza)
        via.reverse()
        return via.toIntArray()
    }

    /**
     * Gli zigzag che la griglia si porta dietro sono un pessimo modo di camminare.
     *
     * Da un punto si va dritti all'ULTIMO che si vede in linea retta da lì.
     */
    private fun semplifica(g: LongArray, celle: IntArray, metaX: Float, metaY: Float): List<FloatArray> {
        val out = ArrayList<FloatArray>()
        var i = 0
        while (i < celle.size - 1) {
            val sx = mondoX(celle[i] % cols)
            val sy = mondoY(celle[i] / cols)
            var j = celle.size - 1
            // j never goes below i+1, so each round moves forward by at least one cell and the
            // loop ends.
            while (j > i + 1) {
                val fx = mondoX(celle[j] % cols)
                val fy = mondoY(celle[j] / cols)
                if (lineFreeSu(g, sx, sy, fx, fy)) break
                j--
            }
            // The start cell itself is never emitted. The list begins with the first point to walk
            // to.
            out.add(floatArrayOf(mondoX(celle[j] % cols), mondoY(celle[j] / cols)))
            i = j
        }
        // se la meta vera è libera e si vede dal punto prima, l'ultimo punto diventa lei al posto del centro della quadrella
        val prima = out.getOrNull(out.size - 2) ?: floatArrayOf(mondoX(celle[0] % cols), mondoY(celle[0] / cols))
        if (!isBlocked(metaX, metaY) && lineFree(prima[0], prima[1], metaX, metaY)) {
            if (out.isNotEmpty()) out[out.size - 1] = floatArrayOf(metaX, metaY) else out.add(floatArrayOf(metaX, metaY))
        } else if (out.isEmpty()) {
            return emptyList()
        }
        return out
    }

    companion object {
        private const val MAX_NODI = 120_000
        private const val PESO_EURISTICA = 1.4f
        private const val DIAGONALE = 1.4142f

        private val DIREZIONI = arrayOf(
            intArrayOf(-1, 0), intArrayOf(1, 0), intArrayOf(0, -1), intArrayOf(0, 1),
            intArrayOf(-1, -1), intArrayOf(-1, 1), intArrayOf(1, -1), intArrayOf(1, 1),
        )

        private const val MAGIC = 0x504E4156 // "PNAV"

        /**
         * @param input il file .nav della mappa.
         * @throws IllegalArgumentException se il magic non è quello di un .nav o la versione non è la 1.
         */
        fun leggi(mapName: String, input: InputStream): NavGrid {
            // Buffering is not added twice when the caller already buffers.
            val d = DataInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input, 8192))
            // readInt is big-endian, unlike the little-endian u16 and i32 fields that follow.
            val magic = d.readInt()
            require(magic == MAGIC) { "$mapName non e' un file .nav (magic 0x%08X)".format(magic) }
            val versione = d.u16()
            require(versione == 1) { "$mapName e' in versione $versione, ne conosco solo la 1" }

            val cell = d.u16()
            val baseX = d.i32()
            val baseY = d.i32()
            val cols = d.u16()
            val rows = d.u16()
            // Each row is padded to whole bytes, e.g. 10 columns take 2 bytes.
            val perRiga = (cols + 7) / 8
            val raw = ByteArray(perRiga * rows)
            d.readFully(raw)

            // bit acceso nel file = quadrella bloccata
            val bloccate = LongArray((rows * cols + 63) / 64)
            for (r in 0 until rows) {
                for (c in 0 until cols) {
                    // The leftmost column is the most significant bit of its byte.
                    val bit = (raw[r * perRiga + (c ushr 3)].toInt() shr (7 - (c and 7))) and 1
                    if (bit == 1) {
                        val i = r * cols + c
                        bloccate[i ushr 6] = bloccate[i ushr 6] or (1L shl (i and 63))
                    }
                }
            }
            return NavGrid(mapName, cell, baseX, baseY, cols, rows, bloccate)
        }

        // Little-endian: il primo byte letto è il meno significativo.
        private fun DataInputStream.u16(): Int = read() or (read() shl 8)
        /**
         * The top byte lands in bits 24–31, so the result is signed.
         */
        private fun DataInputStream.i32(): Int = read() or (read() shl 8) or (read() shl 16) or (read() shl 24)
    }
}
