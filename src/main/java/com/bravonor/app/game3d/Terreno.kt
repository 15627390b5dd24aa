/*
 * Builds the terrain as Filament renderables from a NavGrid and the map's assets, and releases
 * every engine object it created. The factory da makes an R8 wall mask from the blocked cells and
 * loads the main material. It binds the ground, tile, shadow-art and period textures, using
 * neutral fallbacks where an asset is missing. It then builds either one mesh per full sector of
 * the height map or one flat plane over the grid. Each renderable draws its geometry with the main
 * material and, when the shadow material loaded, draws the same geometry again as a second
 * primitive. The object owns all of these handles: call aggiungiA to show the terrain and
 * distruggi exactly once to free it.
 */
package com.bravonor.app.game3d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import com.google.android.filament.android.TextureHelper
import com.bravonor.game.world.NavGrid
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Il terreno 3D: una mesh a settori costruita dalle altezze della mappa (o un
 * piano solo se le altezze mancano), disegnata col materiale `terreno.filamat`
 * e, se disponibile, con una seconda primitiva col materiale ombra.
 */
class Terreno private constructor(
    private val pezzi: List<Int>,
    private val vertexBuffers: List<VertexBuffer>,
    private val indexBuffers: List<IndexBuffer>,
    private val texture: Texture,
    private val extra: List<Texture>,
    private val materialInstance: MaterialInstance,
    private val material: Material,
    private val ombraMaterial: Material?,
    private val ombraInstance: MaterialInstance?,
    /** Le altezze della mappa, o null se la mappa non le ha. */
    val altezze: Altezze?,
) {
    /** Aggiunge i pezzi del terreno alla scena. */
    fun aggiungiA(engine: Engine, scene: Scene) {
        // Only the renderable entities go into the scene. The buffers, textures and materials stay
        // owned by this object until distruggi.
        pezzi.forEach { scene.addEntity(it) }
    }

    /** Non fa nulla: la sonda resta spenta (raggio 0). */
    fun sonda(x: Float, y: Float) {}

    /**
     * Frees everything the factory built, using the same engine and scene. Renderables are removed
     * and destroyed before the buffers and textures they reference, and each material instance
     * goes before the material it was created from.
     */
    fun distruggi(engine: Engine, scene: Scene) {
        for (e in pezzi) {
            scene.removeEntity(e)
            engine.destroyEntity(e)
            // destroyEntity drops the renderable component; EntityManager.destroy then frees the
            // entity id itself.
            EntityManager.get().destroy(e)
        }
        vertexBuffers.forEach { engine.destroyVertexBuffer(it) }
        indexBuffers.forEach { engine.destroyIndexBuffer(it) }
        engine.destroyTexture(texture)
        // extra holds both the loaded textures and the fallbacks, so each is destroyed once. The
        // wall mask is not in extra: it is destroyed just above, even when it is also bound as
        // tessere.
        extra.forEach { engine.destroyTexture(it) }
        engine.destroyMaterialInstance(materialInstance)
        engine.destroyMaterial(material)
        // Both are null when the shadow material did not load, so nothing is destroyed for them.
        ombraInstance?.let { engine.destroyMaterialInstance(it) }
        ombraMaterial?.let { engine.destroyMaterial(it) }
    }

    companion object {
        /**
         * Floor of the baked vertex brightness: a sector vertex facing away from the light still
         * gets this value.
         */
        private const val AMBIENTE = 0.62f
        /**
         * 12 bytes of position, 8 of UV, 4 of colour and 8 of tangent quaternion. The attribute
         * offsets 0, 12, 20 and 24 in both vertex builders depend on this stride.
         */
        private const val BYTE_PER_VERTICE = 32
        private const val FORZA_OMBRA = 0.502f
        /**
         * Cells per sector side. A sector has 129 × 129 = 16641 vertices, so its largest index,
         * 16640, fits the 16-bit index buffers. The side can only grow while (side + 1)² stays
         * within 65536.
         */
        private const val LATO_SETTORE = 128
        /**
         * Fixed light direction, used only to bake vertex tones. Its squared length is 0.26² +
         * 0.87² + 0.42² ≈ 1.001, so its dot product with a unit normal stays within about ±1.
         */
        private const val LUCE_X = 0.26f
        private const val LUCE_Y = 0.87f
        private const val LUCE_Z = -0.42f
        /**
         * Divisor that turns a texture's repeat period into the byte stored by periodiTexture: a
         * period of 64 is stored as 4.
         */
        private const val PASSO_PERIODO = 16f
        /**
         * Bound once as raggioSonda in da; nothing in this class changes it afterwards.
         */
        const val RAGGIO_SONDA = 0f

        /**
         * A missing optional asset never fails the build: its loader returns null, and a fallback
         * texture or default parameter takes its place. Exceptions from the wall mask or the main
         * material are not caught here and reach the caller.
         */
        fun da(ctx: Context, engine: Engine, nav: NavGrid): Terreno {
            // Tavola dei muri: 255 per cella bloccata, 0 altrimenti.
            val muriBuffer = ByteBuffer.allocateDirect(nav.cols * nav.rows)
            // Rows are the outer loop and columns the inner one, so the buffer is row-major: texel
            // (c, r) of the cols×rows texture is cell (r, c).
            for (r in 0 until nav.rows)
                for (c in 0 until nav.cols)
                    muriBuffer.put(if (nav.cellBlocked(r, c)) 0xFF.toByte() else 0.toByte())
            // put moved the position to the end; rewind brings it back to 0 so the upload reads
            // the whole buffer.
            muriBuffer.rewind()
            val texture = Texture.Builder()
                .width(nav.cols).height(nav.rows).levels(1)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(Texture.InternalFormat.R8)
                .build(engine)
            // The mask has a single level (levels(1)), so only level 0 is uploaded and no mipmaps
            // are generated.
            texture.setImage(
                engine,
                0,
                Texture.PixelBufferDescriptor(muriBuffer, Texture.Format.R, Texture.Type.UBYTE),
            )

            val x0 = nav.baseX.toFloat()
            // The grid's baseY becomes the world z origin; the terrain lies in the x/z plane.
            val z0 = nav.baseY.toFloat()
            // World extent of the grid: with cols = 200 and cell = 16, x1 = x0 + 3200.
            val x1 = x0 + nav.cols * nav.cell
            val z1 = z0 + nav.rows * nav.cell
            // Null heights select the flat-plane path further down.
            val altezze = Altezze.da(ctx, nav.mapName)
            val bytesMateriale = ctx.assets.open("materials/terreno.filamat").use { it.readBytes() }
            val materiale = ByteBuffer.allocateDirect(bytesMateriale.size).apply {
                put(bytesMateriale)
                rewind()
            }
            val material = Material.Builder().payload(materiale, bytesMateriale.size).build(engine)
            val mi = material.createInstance()
            val dati = DatiTerreno.da(ctx, nav.mapName)
            // The ground array is tried only when the map data exists; otherwise it stays null and
            // gets the fallback.
            val suoloArray = dati?.let { caricaArray(ctx, engine, it) }
            val tesseraSingola = caricaTextureDaAsset(
                ctx,
                engine,
                "mappe/${nav.mapName}_tessere.png",
                Texture.InternalFormat.RGBA8,
            )
            val ombraArt = caricaTextureDaAsset(
                ctx,
                engine,
                "mappe/${nav.mapName}_ombra.webp",
                Texture.InternalFormat.RGBA8,
            )
            // The periods depend on the same data, so without DatiTerreno this is null too.
            val mappaPeriodi = dati?.let { periodiTexture(engine, it) }
            // Le texture mancanti vengono sostituite da ripieghi neutri, tenuti per distruggi.
            val ripieghi = mutableListOf<Texture>()
            // suolo is sampled as a 2D array, so its fallback is arrayVuoto rather than bianco.
            // REPEAT wraps any coordinate outside 0..1.
            mi.setParameter("suolo", suoloArray ?: arrayVuoto(engine).also { ripieghi += it },
                TextureSampler(
                    TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
                    TextureSampler.MagFilter.LINEAR,
                    TextureSampler.WrapMode.REPEAT,
                ),
            )
            // Without the tile image, the wall mask itself is bound here. It is not added to
            // ripieghi, because distruggi already destroys it as texture.
            mi.setParameter("tessere", tesseraSingola ?: texture,
                TextureSampler(
                    TextureSampler.MinFilter.NEAREST,
                    TextureSampler.MagFilter.NEAREST,
                    TextureSampler.WrapMode.CLAMP_TO_EDGE,
                ),
            )
            mi.setParameter("ombra", ombraArt ?: bianco(engine).also { ripieghi += it },
                TextureSampler(
                    TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
                    TextureSampler.MagFilter.LINEAR,
                    TextureSampler.WrapMode.CLAMP_TO_EDGE,
                ),
            )
            mi.setParameter("periodi", mappaPeriodi ?: bianco(engine).also { ripieghi += it },
                TextureSampler(
                    TextureSampler.MinFilter.NEAREST,
                    TextureSampler.MagFilter.NEAREST,
                    TextureSampler.WrapMode.CLAMP_TO_EDGE,
                ),
            )
            // The defaults of 1 keep the parameters defined when DatiTerreno is missing.
            mi.setParameter("tessereDim", dati?.tessereX?.toFloat() ?: 1f, dati?.tessereY?.toFloat() ?: 1f)
            mi.setParameter("mondoBase", x0, z0)
            mi.setParameter("mondoLato", x1 - x0, z1 - z0)
            mi.setParameter("quanteTexture", dati?.texture?.toFloat() ?: 1f)
            // Brightness is 1 only when the array, the tile image and the data all loaded; if any
            // of them is missing it drops to 0.04.
            mi.setParameter("luminosita", if (suoloArray != null && tesseraSingola != null && dati != null) 1.0f else 0.04f)
            mi.setParameter("scuroMuro", 0.55f)
            // The probe starts at the origin. With RAGGIO_SONDA at 0 and sonda() empty, it is
            // never moved or enlarged.
            mi.setParameter("sonda", 0f, 0f)
            mi.setParameter("raggioSonda", RAGGIO_SONDA)
            // Maschera dei muri, campionata NEAREST.
            mi.setParameter("muri", texture,
                TextureSampler(
                    TextureSampler.MinFilter.NEAREST,
                    TextureSampler.MagFilter.NEAREST,
                    TextureSampler.WrapMode.CLAMP_TO_EDGE,
                ),
            )

            // Materiale ombra, opzionale: se manca o non si carica resta null.
            val ombraMat = try {
                // An exception while opening the asset or building the material lands in the
                // catch, which leaves ombraMat null.
                val mat = ctx.assets.open("materials/ombra_pg.filamat").use { it.readBytes() }
                val buf = ByteBuffer.allocateDirect(mat.size).apply { put(mat); rewind() }
                Material.Builder().payload(buf, buf.capacity()).build(engine)
            } catch (e: Exception) {
                null
            }
            // The shadow instance exists only when its material does; forza is set once here.
            val ombraMi = ombraMat?.createInstance()?.apply { setParameter("forza", FORZA_OMBRA) }

            // Un pezzo per settore se ci sono le altezze, altrimenti un piano solo.
            val pezzi = mutableListOf<Int>()
            val vertexBuffers = mutableListOf<VertexBuffer>()
            val indexBuffers = mutableListOf<IndexBuffer>()
            if (altezze != null) {
                // Settori di LATO_SETTORE celle per lato.
                val sx = (altezze.colonne - 1) / LATO_SETTORE
                val sy = (altezze.righe - 1) / LATO_SETTORE
                for (rr in 0 until sy) for (cc in 0 until sx) {
                    val piano = costruisciSettore(engine, altezze, cc, rr, mi, ombraMi)
                    // A sector whose build throws comes back null and is skipped; the other
                    // sectors are still added.
                    if (piano != null) {
                        pezzi += piano.first; vertexBuffers += piano.second; indexBuffers += piano.third
                    }
                }
            } else {
                // The plane covers exactly the NavGrid extent computed above, at height 0.
                val piano = costruisciPiano(engine, x0, z0, x1, z1, mi, ombraMi)
                if (piano != null) {
                    pezzi += piano.first; vertexBuffers += piano.second; indexBuffers += piano.third
                }
            }

            // listOfNotNull keeps only the textures that loaded, so extra has no null entries;
            // ripieghi adds the fallbacks created above.
            return Terreno(
                pezzi, vertexBuffers, indexBuffers, texture,
                listOfNotNull(suoloArray, tesseraSingola, ombraArt, mappaPeriodi) + ripieghi,
                mi, material, ombraMat, ombraMi, altezze,
            )
        }

        /** Un piano orizzontale a quota 0 che copre il rettangolo (x0,z0)-(x1,z1). */
        private fun costruisciPiano(
            engine: Engine, x0: Float, z0: Float, x1: Float, z1: Float,
            mi: MaterialInstance, ombraMi: MaterialInstance?,
        ): Triple<Int, VertexBuffer, IndexBuffer>? = try {
            // Vertici da 32 byte: posizione, uv, colore, quaternione tangente.
            val vb = ByteBuffer.allocateDirect(4 * BYTE_PER_VERTICE).order(ByteOrder.nativeOrder())
            // Writes one 32-byte vertex, in the same order as the attribute offsets declared
            // below.
            fun put(x: Float, y: Float, z: Float, u: Float, v: Float) {
                vb.putFloat(x); vb.putFloat(y); vb.putFloat(z); vb.putFloat(u); vb.putFloat(v)
                // Colore bianco opaco.
                vb.put(0xFF.toByte()); vb.put(0xFF.toByte())
                vb.put(0xFF.toByte()); vb.put(0xFF.toByte())
                // The plane is flat, so every vertex carries the normal (0, 1, 0).
                quaternione(vb, 0f, 1f, 0f)
            }
            // Index 0 is (x0,z0), 1 is (x1,z0), 2 is (x1,z1) and 3 is (x0,z1). The UVs map the
            // plane once, from 0 to 1 on each axis.
            put(x0, 0f, z0, 0f, 0f); put(x1, 0f, z0, 1f, 0f)
            put(x1, 0f, z1, 1f, 1f); put(x0, 0f, z1, 0f, 1f)
            vb.rewind()
            // COLOR and TANGENTS are normalized, so colour bytes read as 0..1 and the quaternion
            // shorts as −1..1.
            val vertexBuffer = VertexBuffer.Builder().bufferCount(1).vertexCount(4)
                .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, BYTE_PER_VERTICE)
                .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 12, BYTE_PER_VERTICE)
                .attribute(VertexBuffer.VertexAttribute.COLOR, 0, VertexBuffer.AttributeType.UBYTE4, 20, BYTE_PER_VERTICE)
                .normalized(VertexBuffer.VertexAttribute.COLOR)
                .attribute(VertexBuffer.VertexAttribute.TANGENTS, 0, VertexBuffer.AttributeType.SHORT4, 24, BYTE_PER_VERTICE)
                .normalized(VertexBuffer.VertexAttribute.TANGENTS)
                .build(engine)
            vertexBuffer.setBufferAt(engine, 0, vb)

            // Indici: due triangoli, ushort.
            val ib = ByteBuffer.allocateDirect(6 * 2).order(ByteOrder.nativeOrder())
            // (x1,z1) - (x0,z0) crossed with (x1,z0) - (x0,z0) points along +Y, so these
            // triangles face +Y, as the sectors' do.
            for (i in shortArrayOf(0, 2, 1, 0, 3, 2)) ib.putShort(i)
            ib.rewind()
            val indexBuffer = IndexBuffer.Builder().indexCount(6)
                .bufferType(IndexBuffer.Builder.IndexType.USHORT).build(engine)
            indexBuffer.setBuffer(engine, ib)

            val entity = EntityManager.get().create()
            // The renderable has two primitives only when the shadow instance exists; both draw
            // the same 6 indices.
            val builder = RenderableManager.Builder(if (ombraMi != null) 2 else 1)
                .boundingBox(
                    Box(
                        (x0 + x1) / 2f, 0f, (z0 + z1) / 2f,
                        (x1 - x0) / 2f, 1f, (z1 - z0) / 2f,
                    ),
                )
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vertexBuffer, indexBuffer, 0, 6)
                .material(0, mi)
            if (ombraMi != null) {
                // Seconda primitiva, stessa geometria, col materiale ombra.
                builder.geometry(1, RenderableManager.PrimitiveType.TRIANGLES, vertexBuffer, indexBuffer, 0, 6)
                builder.material(1, ombraMi)
            }
            // culling(false) keeps the plane from being culled against the view. It receives
            // shadows only when the shadow material is present.
            builder.culling(false).castShadows(false).receiveShadows(ombraMi != null)
                .build(engine, entity)
            // The entity and both buffers go back to da, which stores them so distruggi can free
            // them.
            Triple(entity, vertexBuffer, indexBuffer)
        } catch (e: Exception) {
            // Any failure yields null; da then adds no piece at all, and the terrain has nothing
            // to draw.
            null
        }

        /** Costruisce il settore (csx, csy): (LATO_SETTORE+1)² vertici presi dalle altezze,
         *  col colore ombreggiato da una luce fissa. */
        private fun costruisciSettore(
            engine: Engine, a: Altezze, csx: Int, csy: Int,
            mi: MaterialInstance, ombraMi: MaterialInstance?,
        ): Triple<Int, VertexBuffer, IndexBuffer>? = try {
            val cols = a.colonne; val righe = a.righe
            // Sector (csx, csy) starts at vertex (128·csx, 128·csy). For example, sector (2, 1)
            // covers vertex columns 256..384 and rows 128..256, sharing its edge vertices with its
            // neighbours.
            val x0 = csx * LATO_SETTORE; val y0 = csy * LATO_SETTORE
            val nv = (LATO_SETTORE + 1) * (LATO_SETTORE + 1)
            val vb = ByteBuffer.allocateDirect(BYTE_PER_VERTICE * nv).order(ByteOrder.nativeOrder())
            // Running minimum and maximum of the sampled heights, used for the bounding box.
            var yLo = Float.MAX_VALUE; var yHi = -Float.MAX_VALUE
            for (v in 0..LATO_SETTORE) {
                for (u in 0..LATO_SETTORE) {
                    val ix = x0 + u
                    val iy = y0 + v
                    // Heights are read as vertice(row, column).
                    val y = a.vertice(iy, ix)
                    if (y < yLo) yLo = y; if (y > yHi) yHi = y
                    // World x and z come from the height grid's own origin and step, not from the
                    // NavGrid.
                    vb.putFloat((a.baseX + a.passo * ix).toFloat()); vb.putFloat(y); vb.putFloat((a.baseY + a.passo * iy).toFloat())
                    // The UVs span the whole height map, not the sector: column 256 of 513 gets u
                    // = 0.5, so textures continue across sector seams.
                    vb.putFloat(ix.toFloat() / (cols - 1)); vb.putFloat(iy.toFloat() / (righe - 1))
                    // Normale dalle differenze centrali delle altezze.
                    val nxl = -(a.vertice(iy, ix + 1) - a.vertice(iy, ix - 1))
                    // nyl spans the same two steps as the differences, so a flat patch gives the
                    // normal (0, 2·passo, 0).
                    val nyl = 2f * a.passo
                    val nzl = -(a.vertice(iy + 1, ix) - a.vertice(iy - 1, ix))
                    val len = sqrt(nxl * nxl + nyl * nyl + nzl * nzl)
                    // Tono: luce diffusa dalla direzione fissa più l'ambiente.
                    val diffusa = if (len > 0f) (LUCE_X * nxl + LUCE_Y * nyl + LUCE_Z * nzl) / len else 1f
                    val chiarezza = (diffusa.coerceAtLeast(0f) * 0.38f + AMBIENTE).coerceIn(0f, 1f)
                    // toByte keeps the low 8 bits, so 242 is stored as a negative byte, but the
                    // UBYTE4 attribute reads it back as 242.
                    val tono = (chiarezza * 255f).toInt().toByte()
                    vb.put(tono); vb.put(tono)
                    vb.put(tono); vb.put(0xFF.toByte())
                    // A zero-length normal falls back to straight up, like the plane's vertices.
                    if (len > 0f) quaternione(vb, nxl / len, nyl / len, nzl / len) else quaternione(vb, 0f, 1f, 0f)
                }
            }
            vb.rewind()
            val vbf = VertexBuffer.Builder().bufferCount(1).vertexCount(nv)
                .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, BYTE_PER_VERTICE)
                .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 12, BYTE_PER_VERTICE)
                .attribute(VertexBuffer.VertexAttribute.COLOR, 0, VertexBuffer.AttributeType.UBYTE4, 20, BYTE_PER_VERTICE)
                .normalized(VertexBuffer.VertexAttribute.COLOR)
                .attribute(VertexBuffer.VertexAttribute.TANGENTS, 0, VertexBuffer.AttributeType.SHORT4, 24, BYTE_PER_VERTICE)
                .normalized(VertexBuffer.VertexAttribute.TANGENTS)
                .build(engine)
            vbf.setBufferAt(engine, 0, vb)

            // Indici: due triangoli per cella, ushort.
            val idx = ByteBuffer.allocateDirect(LATO_SETTORE * LATO_SETTORE * 6 * 2).order(ByteOrder.nativeOrder())
            // Vertex index in row-major order; the largest, indice(128, 128), is 16640.
            fun indice(u: Int, v: Int) = (v * (LATO_SETTORE + 1) + u).toShort()
            for (v in 0 until LATO_SETTORE) for (u in 0 until LATO_SETTORE) {
                val a0 = indice(u, v); val a1 = indice(u, v + 1); val b0 = indice(u + 1, v); val b1 = indice(u + 1, v + 1)
                // Each cell becomes two triangles, a0-a1-b1 and a0-b1-b0, which share the diagonal
                // a0-b1. The 128·128 cells give 98304 indices.
                idx.putShort(a0); idx.putShort(a1); idx.putShort(b1)
                idx.putShort(a0); idx.putShort(b1); idx.putShort(b0)
            }
            idx.rewind()
            val ibf = IndexBuffer.Builder().indexCount(LATO_SETTORE * LATO_SETTORE * 6)
                .bufferType(IndexBuffer.Builder.IndexType.USHORT).build(engine)
            ibf.setBuffer(engine, idx)
            val ent = EntityManager.get().create()
            // World side length of a sector: 128 steps of passo.
            val lato = LATO_SETTORE * a.passo
            // The box is centred on the sector's middle in x/z and on the middle of its height
            // range. The extra 1 on the half-height keeps a flat sector's box from having zero
            // thickness.
            val b = RenderableManager.Builder(if (ombraMi != null) 2 else 1)
                .boundingBox(Box(a.baseX + (x0 + LATO_SETTORE / 2f) * a.passo, (yLo + yHi) / 2f, a.baseY + (y0 + LATO_SETTORE / 2f) * a.passo, lato / 2f, (yHi - yLo) / 2f + 1f, lato / 2f))
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vbf, ibf, 0, LATO_SETTORE * LATO_SETTORE * 6).material(0, mi)
            // The shadow primitive reuses the same buffers and index range as primitive 0.
            if (ombraMi != null) b.geometry(1, RenderableManager.PrimitiveType.TRIANGLES, vbf, ibf, 0, LATO_SETTORE * LATO_SETTORE * 6).material(1, ombraMi)
            b.castShadows(false).receiveShadows(ombraMi != null).build(engine, ent)
            Triple(ent, vbf, ibf)
        } catch (e: Exception) { null }

        /** Scrive in `vb` il quaternione (SHORT4 normalizzato) che ruota +Z sulla
         *  normale (nx, ny, nz); se degenere, il quaternione (1, 0, 0, 0). */
        private fun quaternione(vb: ByteBuffer, nx: Float, ny: Float, nz: Float) {
            // Half-way quaternion from +Z to n: the axis is +Z × n = (−ny, nx, 0) and w = 1 + (+Z
            // · n), normalised below. For n = (0, 1, 0) this gives (−1, 0, 0, 1)/√2, which is
            // written as (−23169, 0, 0, 23169).
            var qx = -ny; var qy = nx; var qz = 0f; var qw = nz + 1f
            val len = sqrt(qx * qx + qy * qy + qz * qz + qw * qw)
            // Only n = (0, 0, −1) makes every component 0. A 180° turn about X is written instead,
            // which also maps +Z onto −Z.
            if (len < 1e-6f) { qx = 1f; qy = 0f; qz = 0f; qw = 0f }
            else { qx /= len; qy /= len; qz /= len; qw /= len }
            // Scaling by 32767 matches the normalized SHORT4 attribute; toInt truncates toward
            // zero.
            vb.putShort((qx * 32767f).toInt().toShort()); vb.putShort((qy * 32767f).toInt().toShort())
            vb.putShort((qz * 32767f).toInt().toShort()); vb.putShort((qw * 32767f).toInt().toShort())
        }

        /** Texture array dalla striscia verticale `mappe/<mappa>_texture.webp`: un
         *  livello per texture, con mip generate da Filament. Null se l'asset manca
         *  o non si legge. */
        private fun caricaArray(ctx: Context, engine: Engine, d: DatiTerreno): Texture? = try {
            val bmp: Bitmap = ctx.assets.open("mappe/${d.mappa}_texture.webp").use(BitmapFactory::decodeStream)
                ?: throw IllegalStateException("striscia illeggibile")
            // Each layer is dim×dim, so the strip must be dim wide and at least dim·texture tall.
            val dim = d.lato

            val array = Texture.Builder()
                .width(dim).height(dim).depth(d.texture).levels(livelliMip(dim, dim))
                .sampler(Texture.Sampler.SAMPLER_2D_ARRAY)
                .format(Texture.InternalFormat.RGBA8)
                .build(engine)
            // Pixel ARGB della bitmap convertiti in RGBA.
            val px = IntArray(dim * dim * d.texture)
            // Stride dim reads the strip row by row, so layer i is rows i·dim to (i+1)·dim − 1. A
            // bitmap smaller than this makes getPixels throw, and the catch then returns null.
            bmp.getPixels(px, 0, dim, 0, 0, dim, dim * d.texture)
            bmp.recycle()
            val buf = ByteBuffer.allocateDirect(px.size * 4)
            // The ARGB int 0x80FF4020 becomes the bytes FF, 40, 20, 80: red, green and blue, then
            // alpha.
            for (p in px) {
                buf.put((p ushr 16).toByte())
                buf.put((p ushr 8).toByte())
                buf.put(p.toByte())
                buf.put((p ushr 24).toByte())
            }
            buf.rewind()
            // All layers are uploaded to level 0 in one call: offset (0, 0, 0), size dim × dim ×
            // texture.
            array.setImage(engine, 0, 0, 0, 0, dim, dim, d.texture,
                Texture.PixelBufferDescriptor(buf, Texture.Format.RGBA, Texture.Type.UBYTE),
            )
            // Only level 0 was uploaded; generateMipmaps fills the livelliMip levels below it.
            array.generateMipmaps(engine)
            array
        } catch (e: Exception) {
            null
        }

        /** Texture N×1 coi periodi di ripetizione (U, V) di ogni texture, in passi
         *  di PASSO_PERIODO, limitati a 1..255. */
        private fun periodiTexture(engine: Engine, d: DatiTerreno): Texture? = try {
            // Four bytes per texture, one texel each: R holds the U period and G the V period.
            val buf = ByteBuffer.allocateDirect(d.texture * 4)
            for (i in 0 until d.texture) {
                // A period of 64 is stored as 4. A period of 8 gives 0 and is raised to 1, while
                // 5000 gives 312 and is capped at 255.
                buf.put(((d.periodoU[i] / PASSO_PERIODO).toInt()).coerceIn(1, 255).toByte())
                buf.put(((d.periodoV[i] / PASSO_PERIODO).toInt()).coerceIn(1, 255).toByte())
                buf.put(0)
                buf.put(0xFF.toByte())
            }
            buf.rewind()
            val t = Texture.Builder().width(d.texture).height(1).levels(1)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(Texture.InternalFormat.RGBA8)
                .build(engine)
            t.setImage(engine, 0,
                Texture.PixelBufferDescriptor(buf, Texture.Format.RGBA, Texture.Type.UBYTE),
            )
            t
        } catch (e: Exception) {
            null
        }

        /** Pixel bianco 1x1, usato quando manca una texture. */
        private fun bianco(engine: Engine): Texture {
            // Each byte −1 is 255 when read as an unsigned channel.
            val b = ByteBuffer.allocateDirect(4).apply { put(byteArrayOf(-1, -1, -1, -1)); rewind() }
            return Texture.Builder().width(1).height(1).levels(1)
                .sampler(Texture.Sampler.SAMPLER_2D).format(Texture.InternalFormat.RGBA8).build(engine).also {
                    it.setImage(engine, 0, Texture.PixelBufferDescriptor(b, Texture.Format.RGBA, Texture.Type.UBYTE))
                }
        }

        /** Texture array 1x1 di ripiego, per le mappe senza striscia di texture. */
        private fun arrayVuoto(engine: Engine): Texture {
            val b = ByteBuffer.allocateDirect(4).apply { put(byteArrayOf(80, 90, 80, -1)); rewind() }
            // depth(1) makes a one-layer array, matching the array sampler that suolo is bound
            // with.
            val t = Texture.Builder().width(1).height(1).depth(1).levels(1)
                .sampler(Texture.Sampler.SAMPLER_2D_ARRAY).format(Texture.InternalFormat.RGBA8).build(engine)
            t.setImage(engine, 0, 0, 0, 0, 1, 1, 1, Texture.PixelBufferDescriptor(b, Texture.Format.RGBA, Texture.Type.UBYTE))
            return t
        }

        /** Immagine dagli asset come texture 2D con mip. Null se l'asset manca
         *  o non si legge. */
        private fun caricaTextureDaAsset(
            ctx: Context,
            engine: Engine,
            percorso: String,
            formato: Texture.InternalFormat,
        ): Texture? = try {
            // use closes the stream after decoding. A null bitmap is turned into an exception, so
            // the catch returns null.
            val bmp = ctx.assets.open(percorso).use(BitmapFactory::decodeStream)
                ?: throw IllegalStateException("immagine illeggibile")
            val t = Texture.Builder().width(bmp.width).height(bmp.height)
                .levels(livelliMip(bmp.width, bmp.height))
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(formato)
                .build(engine)
            // Level 0 is filled from the bitmap; the format comes from the caller.
            TextureHelper.setBitmap(engine, t, 0, bmp)
            t.generateMipmaps(engine)
            // The bitmap is recycled only after the upload and the mipmap call.
            bmp.recycle()
            t
        } catch (e: Exception) {
            null
        }

        /** Numero di mip-livelli fino a una base 1x1. */
        private fun livelliMip(w: Int, h: Int): Int {
            // The larger side is halved until it reaches 1. 256 gives 9 levels; 300 also gives 9
            // (300, 150, 75, 37, 18, 9, 4, 2, 1); 1 gives 1.
            var side = maxOf(w, h)
            var levels = 1
            while (side > 1) { side /= 2; levels++ }
            return levels
        }
    }
}
