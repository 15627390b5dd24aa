/*
 * Builds a water surface in a Filament scene from a binary grid of per-cell water heights, then
 * animates it. crea reads the grid, loads the material and up to thirty texture frames, and splits
 * the grid into 128×128-cell sectors. Each sector becomes its own renderable with one quad per wet
 * cell, and each corner's alpha comes from the water depth over the terrain. All sectors share one
 * material instance, so aggiorna changes the texture parameter once per frame change and gives
 * every sector the same vertical translation. distruggi frees what crea built, and crea frees its
 * partial work and returns null when it fails.
 */
package com.bravonor.app.game3d

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.VertexBuffer
import java.io.DataInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random

/**
 * L'acqua della mappa: un velo di celle alle quote lette dal file della mappa,
 * con la trasparenza di ogni angolo data dalla profondità sopra il terreno,
 * una texture animata a fotogrammi e un'onda che sposta il velo in verticale.
 */
class Acqua private constructor(
    private val pezzi: List<Int>,
    private val vertexBuffers: List<VertexBuffer>,
    private val indexBuffers: List<IndexBuffer>,
    private val fotogrammi: List<Texture>,
    private val materialInstance: MaterialInstance,
    private val materiale: Material,
    private val engine: Engine,
) {
    /**
     * Wave state: ondaDa is where the current glide started, ondaA is its target, ondaOra is the
     * current offset, and ondaQuando and ondaDurata are the glide's start time and length.
     * ondaQuando starts at 0 with a 300 ms duration, so any aggiorna with ora past 300 opens a new
     * glide.
     */
    private var ondaA = 0f
    private var ondaDa = 0f
    private var ondaOra = 0f
    private var ondaQuando = 0L
    private var ondaDurata = 300L
    /**
     * -1 matches no frame index, so the first aggiorna always binds a texture.
     */
    private var ultimoFotogramma = -1

    /**
     * Reused on every frame switch, with the same settings as the sampler crea binds for frame 0.
     */
    private val campionatore =
        TextureSampler(
            TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
            TextureSampler.MagFilter.LINEAR,
            TextureSampler.WrapMode.REPEAT,
        )

    /**
     * Called once by crea, right after construction.
     */
    fun aggiungiA(scene: Scene) {
        pezzi.forEach { scene.addEntity(it) }
    }

    /**
     * ora is in milliseconds, the unit DURATA_FOTOGRAMMA uses. The target alternates: from 0 it
     * picks a dip of 0 to -14, and from a dip it returns to 0. A new glide starts from wherever
     * ondaOra has reached.
     */
    fun aggiorna(ora: Long) {
        // onda: a intervalli casuali (1–3 s) sceglie una nuova quota e ci scivola
        if (ora - ondaQuando > ondaDurata) {
            ondaDurata = Random.nextLong(1000, 3000)
            ondaA = if (ondaA == 0f) -Random.nextInt(0, 15).toFloat() else 0f
            ondaDa = ondaOra
            ondaQuando = ora
        }
        // Linear interpolation. Example: the glide starts at ondaOra -6, heads for 0 and lasts
        // 2000 ms, so 500 ms in p is 0.25 and ondaOra is -6 + 6·0.25 = -4.5. The > test above
        // keeps p at or below 1.
        val p = (ora - ondaQuando).toFloat() / ondaDurata
        ondaOra = ondaDa + (ondaA - ondaDa) * p

        // fotogramma della texture
        val frame = ((ora / DURATA_FOTOGRAMMA) % fotogrammi.size).toInt()
        // Frames advance every 70 ms and loop over the loaded count. Example: ora 5000 with 30
        // frames gives 5000/70 = 71, and 71 % 30 = 11. The parameter is only set when that index
        // changes.
        if (frame != ultimoFotogramma && fotogrammi.isNotEmpty()) {
            ultimoFotogramma = frame
            materialInstance.setParameter(
                "acqua",
                fotogrammi[frame],
                campionatore,
            )
        }

        val tcm = engine.transformManager
        // A zero instance means the entity has no transform component, so that entity is skipped.
        for (r in pezzi) {
            val istanza = tcm.getInstance(r)
            if (istanza != 0) tcm.setTransform(istanza, matriceOnda(ondaOra))
        }
    }

    /**
     * Entities go first, renderable and then entity, because they reference the buffers and the
     * instance. The material instance is freed before its material.
     */
    fun distruggi(scene: Scene) {
        pezzi.forEach {
            scene.removeEntity(it)
            engine.destroyEntity(it)
            EntityManager.get().destroy(it)
        }
        vertexBuffers.forEach { engine.destroyVertexBuffer(it) }
        indexBuffers.forEach { engine.destroyIndexBuffer(it) }
        fotogrammi.forEach { engine.destroyTexture(it) }
        engine.destroyMaterialInstance(materialInstance)
        engine.destroyMaterial(materiale)
    }

    companion object {
        /**
         * Must equal the file's first four bytes, read big-endian by readInt.
         */
        private const val MAGIA = 0x50414351
        /**
         * A cell with this value has no water and produces no quad.
         */
        private const val SENZA_ACQUA = 0xFFFF
        /**
         * Sector side in cells. crea uses integer division, so rows and columns past the last full
         * multiple of 128 get no sector.
         */
        private const val LATO_SETTORE = 128
        /**
         * 12 bytes of FLOAT3 position plus 4 bytes of UBYTE4 colour.
         */
        private const val BYTE_PER_VERTICE = 16
        /**
         * Depth is clamped to QUOTA_TRASPARENTE × the opaque depth, so alpha never exceeds 0.8·255
         * = 204.
         */
        private const val QUOTA_TRASPARENTE = 0.8f
        private const val PROFONDITA_OPACA = 400f
        /**
         * Sent unchanged to the material's "periodo" parameter.
         */
        private const val PERIODO_TEXTURE = 800f
        private const val DURATA_FOTOGRAMMA = 70L // ms a fotogramma
        /**
         * Number of frame files tried. Missing ones are skipped, so fewer may load.
         */
        private const val QUANTI_FOTOGRAMMI = 30

        /**
         * Heights are stored row by row, colonne per row. cella masks each short to 0..65535 so
         * SENZA_ACQUA compares as an unsigned value.
         */
        internal class Griglia(
            val colonne: Int,
            val righe: Int,
            val baseX: Int,
            val baseY: Int,
            val passo: Int,
            val scala: Float,
            val quote: ShortArray,
        ) {
            fun cella(
                r: Int,
                c: Int,
            ): Int = quote[r * colonne + c].toInt() and 0xFFFF
        }

        /**
         * The map name picks the asset, and use closes the stream even when parsing throws.
         */
        private fun leggi(
            ctx: Context,
            mappa: String,
        ): Griglia? = ctx.assets.open("mappe/${mappa}_acqua.bin").use { leggi(it) }

        /**
         * Layout: big-endian magic, then little-endian u16 version (must be 1), u16 columns, u16
         * rows, int baseX, int baseY, u16 step, float scale, then columns×rows little-endian
         * shorts. A wrong magic or version returns null, and a short file throws from readInt or
         * readFully.
         */
        internal fun leggi(raw: InputStream): Griglia? =
                DataInputStream(raw.buffered()).run {
                    if (readInt() != MAGIA) return null
                    if (leggiU16() != 1) return null
                    val colonne = leggiU16()
                    val righe = leggiU16()
                    val baseX = Integer.reverseBytes(readInt())
                    val baseY = Integer.reverseBytes(readInt())
                    val passo = leggiU16()
                    val scala = Float.fromBits(Integer.reverseBytes(readInt()))
                    val quote = ShortArray(colonne * righe)
                    val byte = ByteArray(quote.size * 2)
                    readFully(byte)
                    ByteBuffer
                        .wrap(byte)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer()
                        .get(quote)
                    Griglia(colonne, righe, baseX, baseY, passo, scala, quote)
                }

        /**
         * Low byte first. Example: bytes 0x34 then 0x12 give 0x1234.
         */
        private fun DataInputStream.leggiU16(): Int = readUnsignedByte() or (readUnsignedByte() shl 8)

        /** I trenta fotogrammi della texture, decodificati in RGBA. */
        private fun caricaFotogrammi(
            ctx: Context,
            engine: Engine,
        ): List<Texture> {
            // Files 01 to 30 are tried in order. A frame that fails to open or decode is skipped,
            // so the list order follows the file numbers.
            val fotogrammi = mutableListOf<Texture>()
            for (i in 1 until QUANTI_FOTOGRAMMI + 1) {
                val nome = "mappe/acqua_%02d.webp".format(i)
                val bmp =
                    try {
                        ctx.assets.open(nome).use { BitmapFactory.decodeStream(it) }
                    } catch (e: Exception) {
                        null
                    } ?: continue
                // getPixels yields ARGB ints. The loop below rewrites each one as R, G, B, A bytes
                // to match Texture.Format.RGBA.
                val pixel = IntArray(bmp.width * bmp.height)
                bmp.getPixels(pixel, 0, bmp.width, 0, 0, bmp.width, bmp.height)
                val dati = ByteBuffer.allocateDirect(pixel.size * 4)
                for (p in pixel) {
                    dati.put(((p ushr 16) and 0xFF).toByte()) // R
                    dati.put(((p ushr 8) and 0xFF).toByte()) // G
                    dati.put((p and 0xFF).toByte()) // B
                    dati.put((p ushr 24).toByte()) // A
                }
                // setImage reads from the buffer's position, which the puts left at the end.
                dati.rewind()
                val texture =
                    Texture
                        .Builder()
                        .width(bmp.width)
                        .height(bmp.height)
                        .levels(livelli(bmp.width))
                        .sampler(Texture.Sampler.SAMPLER_2D)
                        .format(Texture.InternalFormat.RGBA8)
                        .build(engine)
                texture.setImage(
                    engine,
                    0,
                    Texture.PixelBufferDescriptor(dati, Texture.Format.RGBA, Texture.Type.UBYTE),
                )
                // Fills levels 1 and up from level 0, which is the only level uploaded.
                texture.generateMipmaps(engine)
                // The pixels now live in dati, so the bitmap is no longer needed.
                bmp.recycle()
                fotogrammi += texture
            }
            return fotogrammi
        }

        /**
         * Counts halvings down to 1, plus one. Example: 256 needs 8 halvings, giving 9 levels, and
         * 300 (150, 75, 37, 18, 9, 4, 2, 1) also gives 9.
         */
        private fun livelli(lato: Int): Int {
            var l = 1
            var s = lato
            while (s > 1) {
                s /= 2
                l += 1
            }
            return l
        }

        /**
         * Returns null after logging if anything fails. When altezze is null, depth is measured
         * from 0. The three nullable locals live outside the try so the catch can free them.
         */
        fun crea(
            ctx: Context,
            engine: Engine,
            scene: Scene,
            mappa: String,
            altezze: Altezze?,
        ): Acqua? {
            // Quanto è già costruito, liberato nel catch se la costruzione si ferma a metà.
            var materiale: Material? = null
            var mi: MaterialInstance? = null
            var fotogrammi = emptyList<Texture>()
            return try {
                // error throws IllegalStateException, which the catch below handles like any other
                // failure.
                val g = leggi(ctx, mappa) ?: error("niente acqua per $mappa")
                val byte = ctx.assets.open("materials/acqua.filamat").use { it.readBytes() }
                // Material.Builder reads from a direct buffer at position 0, hence the copy and
                // the rewind.
                val dati = ByteBuffer.allocateDirect(byte.size).also { it.put(byte).rewind() }
                materiale = Material.Builder().payload(dati, byte.size).build(engine)
                mi = materiale.createInstance()
                mi.setParameter("periodo", PERIODO_TEXTURE)

                // tutti i fotogrammi condividono una sola materialInstance
                fotogrammi = caricaFotogrammi(ctx, engine)
                if (fotogrammi.isEmpty()) {
                    error("texture dell'acqua assenti")
                }
                // Gives sectors a texture before the first aggiorna runs.
                mi.setParameter(
                    "acqua",
                    fotogrammi[0],
                    TextureSampler(
                        TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
                        TextureSampler.MagFilter.LINEAR,
                        TextureSampler.WrapMode.REPEAT,
                    ),
                )

                val pezzi = mutableListOf<Int>()
                val vb = mutableListOf<VertexBuffer>()
                val ib = mutableListOf<IndexBuffer>()
                // Sectors that return null are left out.
                for (sr in 0 until (g.righe / LATO_SETTORE)) {
                    for (sc in 0 until (g.colonne / LATO_SETTORE)) {
                        settore(engine, g, altezze, sc, sr, mi)?.let { (entita, v, i) ->
                            pezzi += entita
                            vb += v
                            ib += i
                        }
                    }
                }
                // Also reached when every sector was null, which happens when no cell has visible
                // depth.
                if (pezzi.isEmpty()) error("nessuna cella d'acqua visibile")
                // The new Acqua adds its sectors to the scene before it is returned.
                Acqua(pezzi, vb, ib, fotogrammi, mi, materiale, engine).also { it.aggiungiA(scene) }
            } catch (e: Exception) {
                Log.w("Acqua", "niente acqua su questa mappa", e)
                // Only what was built before the failure is non-empty or non-null here.
                fotogrammi.forEach { engine.destroyTexture(it) }
                mi?.let { engine.destroyMaterialInstance(it) }
                materiale?.let { engine.destroyMaterial(it) }
                null
            }
        }

        /**
         * Builds one sector. It keeps the wet cells that have some visible alpha, writes four
         * vertices and six indices per cell, and wraps them in one renderable. It returns null
         * when no cell qualifies or any step throws.
         */
        private fun settore(
            engine: Engine,
            g: Griglia,
            altezze: Altezze?,
            sc: Int,
            sr: Int,
            mi: MaterialInstance,
        ): Triple<Int, VertexBuffer, IndexBuffer>? {
            data class Cella(
                val r: Int,
                val c: Int,
                val y: Float,
                val alfa: IntArray, // 4 angoli, 0..255
            )

            val baseC = sc * LATO_SETTORE
            val baseR = sr * LATO_SETTORE
            try {
                // Example: with scala 1, profOpaca is 400 and the depth cap is 320. A depth of 100
                // gives 100/400·255 = 63, and a depth of 500 is capped to 204.
                val profOpaca = g.scala * PROFONDITA_OPACA
                val profonditaMassima = QUOTA_TRASPARENTE * profOpaca

                val celle = mutableListOf<Cella>()
                var yMin = Float.MAX_VALUE
                var yMax = -Float.MAX_VALUE
                for (r in 0 until LATO_SETTORE) {
                    for (c in 0 until LATO_SETTORE) {
                        val q = g.cella(baseR + r, baseC + c)
                        if (q == SENZA_ACQUA) continue
                        // Water height is the raw cell value times scala. Corner k reads terrain
                        // at row offset k/2 and column offset k%2: 0 is (r,c), 1 is (r,c+1), 2 is
                        // (r+1,c) and 3 is (r+1,c+1).
                        val yAcqua = q * g.scala
                        // l'alfa di ogni angolo segue la profondità del suo vertice del terreno
                        val alfa =
                            IntArray(4) { k ->
                                val fondo = altezze?.vertice(baseR + r + k / 2, baseC + c + k % 2) ?: 0f
                                ((yAcqua - fondo).coerceIn(0f, profonditaMassima) / profOpaca * 255f)
                                    .toInt()
                                    .coerceIn(0, 255)
                            }
                        // Cells whose four corners are all at or below the terrain give alpha 0
                        // everywhere and are dropped. maxOrNull cannot be null on a four-element
                        // array.
                        if (alfa.maxOrNull()!! <= 0) continue
                        celle += Cella(baseR + r, baseC + c, yAcqua, alfa)
                        if (yAcqua < yMin) yMin = yAcqua
                        if (yAcqua > yMax) yMax = yAcqua
                    }
                }
                if (celle.isEmpty()) return null

                // Four vertices of 16 bytes and six 4-byte indices per cell.
                val vertici = ByteBuffer.allocateDirect(celle.size * 4 * BYTE_PER_VERTICE)
                vertici.order(ByteOrder.nativeOrder())
                val indici = ByteBuffer.allocateDirect(celle.size * 6 * 4).order(ByteOrder.nativeOrder())
                for ((n, cella) in celle.withIndex()) {
                    // Columns map to x and rows to z, offset by the grid origin and spaced by
                    // passo world units.
                    val x = g.baseX + cella.c * g.passo.toFloat()
                    val z = g.baseY + cella.r * g.passo.toFloat()
                    for (k in 0 until 4) {
                        // Vertex k uses the same corner layout as alfa[k], so each alpha lands on
                        // its own corner.
                        vertici.putFloat(x + (k % 2) * g.passo)
                        vertici.putFloat(cella.y)
                        vertici.putFloat(z + (k / 2) * g.passo)
                        // UBYTE4 sotto normalizzazione: il valore che arriva
                        // nello shader è C/255 sulle quattro componenti
                        vertici.put((-1).toByte())
                        vertici.put((-1).toByte())
                        vertici.put((-1).toByte())
                        vertici.put(cella.alfa[k].toByte())
                    }
                    // The triangles (a, a+2, a+3) and (a, a+3, a+1) split the quad along its
                    // diagonal from corner 0 to corner 3.
                    val a = n * 4
                    indici.putInt(a)
                    indici.putInt(a + 2)
                    indici.putInt(a + 3)
                    indici.putInt(a)
                    indici.putInt(a + 3)
                    indici.putInt(a + 1)
                }
                // Both buffers are filled up to capacity, so the rewinds let the uploads start
                // from the beginning.
                vertici.rewind()
                indici.rewind()

                // Position sits at offset 0 and colour at offset 12, both with a 16-byte stride.
                // COLOR is normalized so the shader sees bytes as 0 to 1.
                val vb =
                    VertexBuffer
                        .Builder()
                        .bufferCount(1)
                        .vertexCount(celle.size * 4)
                        .attribute(
                            VertexBuffer.VertexAttribute.POSITION,
                            0,
                            VertexBuffer.AttributeType.FLOAT3,
                            0,
                            BYTE_PER_VERTICE,
                        ).attribute(
                            VertexBuffer.VertexAttribute.COLOR,
                            0,
                            VertexBuffer.AttributeType.UBYTE4,
                            12,
                            BYTE_PER_VERTICE,
                        ).normalized(VertexBuffer.VertexAttribute.COLOR)
                        .build(engine)
                vb.setBufferAt(engine, 0, vertici)
                val ib =
                    IndexBuffer
                        .Builder()
                        .indexCount(celle.size * 6)
                        .bufferType(IndexBuffer.Builder.IndexType.UINT)
                        .build(engine)
                ib.setBuffer(engine, indici)

                // The box covers the whole sector horizontally, even when only some cells are wet.
                // Vertically it spans yMin to yMax plus 20 on each side. Example: yMin 100 and
                // yMax 110 give centre 105 and half-height 25.
                val lato = g.passo * LATO_SETTORE.toFloat()
                val xc = g.baseX + (baseC + LATO_SETTORE / 2f) * g.passo
                val zc = g.baseY + (baseR + LATO_SETTORE / 2f) * g.passo
                val entita = EntityManager.get().create()
                RenderableManager
                    .Builder(1)
                    .boundingBox(
                        Box(
                            xc,
                            (yMin + yMax) / 2f,
                            zc,
                            lato / 2f,
                            (yMax - yMin) / 2f + 20f,
                            lato / 2f,
                        ),
                    ).geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vb, ib, 0, celle.size * 6)
                    .material(0, mi)
                    .castShadows(false)
                    .receiveShadows(false)
                    .priority(6)
                    .build(engine, entita)
                // Without this component, getInstance in aggiorna returns 0 and the wave never
                // reaches this sector.
                engine.transformManager.create(entita)
                return Triple(entita, vb, ib)
            } catch (e: Exception) {
                return null
            }
        }

        // traslazione verticale di y, 4×4 in column-major
        private fun matriceOnda(y: Float): FloatArray =
            floatArrayOf(
                1f,
                0f,
                0f,
                0f,
                0f,
                1f,
                0f,
                0f,
                0f,
                0f,
                1f,
                0f,
                0f,
                y,
                0f,
                1f,
            )
    }
}
