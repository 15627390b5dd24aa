/*
 * Loads this map's tree models from assets one model per call and turns each into Filament
 * renderables. crea reads the placement data and the two materials. Each passo call builds the
 * vertex buffers, index buffers and material instances for one model's branch, frond and leaf
 * sections, then adds one entity for each placement of that model. orientaFoglie passes the camera
 * axes to every leaf material instance built so far. The lists and the texture cache grow across
 * passo calls, and all of it is freed together in distruggi.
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
import com.google.android.filament.android.TextureHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Gli alberi di una mappa, messi in scena un modello alla volta.
 */
class Alberi private constructor(
    private val ctx: Context,
    private val engine: Engine,
    private val scene: Scene,
    private val dati: DatiAlberi,
    private val matRami: Material,
    private val matFoglie: Material,
) {
    /**
     * Entities from every passo call, all kept until distruggi.
     */
    private val entita = ArrayList<Int>()
    private val vertexBuffers = ArrayList<VertexBuffer>()
    private val indexBuffers = ArrayList<IndexBuffer>()
    /**
     * Keyed by texture name and shared by every model. A name that fails to load is never stored,
     * so it is tried again the next time it is asked for.
     */
    private val texture = HashMap<String, Texture>()
    private val istanze = ArrayList<MaterialInstance>()
    /**
     * Holds only leaf instances and is a subset of istanze. distruggi destroys them through
     * istanze and only clears this list.
     */
    private val istanzeFoglie = ArrayList<MaterialInstance>()

    /**
     * Index into dati.modelli of the next model that passo will build.
     */
    private var prossimo = 0

    /** Ha già messo in scena tutti gli alberi della mappa? */
    val finito: Boolean get() = prossimo >= dati.modelli.size

    /**
     * Passa al materiale delle foglie le direzioni "destra" e "su" della
     * camera, prese dalla matrice vista.
     */
    fun orientaFoglie(vista: FloatArray) {
        if (istanzeFoglie.isEmpty()) return
        // If vista is a column-major view matrix, indices 0, 4 and 8 are its first row, which is
        // the camera's right axis in world space. Indices 1, 5 and 9 give the up axis in the same
        // way.
        val dx = vista[0]; val dy = vista[4]; val dz = vista[8]     // "destra"
        val ux = vista[1]; val uy = vista[5]; val uz = vista[9]     // "su"
        for (mi in istanzeFoglie) {
            mi.setParameter("destra", dx, dy, dz)
            mi.setParameter("su", ux, uy, uz)
        }
    }

    /**
     * Costruisce il modello successivo della lista e lo mette in scena in
     * ogni posizione che lo usa.
     */
    fun passo() {
        /** Un pezzo dell'albero: geometria, indici e il suo materiale. */
        data class Pezzo(val vb: VertexBuffer, val ib: IndexBuffer, val mi: MaterialInstance)

        if (finito) return
        val indice = prossimo
        // The counter moves on before any check, so a model that is missing, unused or fails is
        // skipped for good, and finito still becomes true in the end.
        prossimo += 1
        val nomeModello = dati.modelli.getOrNull(indice) ?: return
        // Field 0 of a placement is the model index, and fields 1 to 3 are read below as the
        // position, so arrays shorter than 4 are ignored. For example, [2, 10, 0.5, -3] places
        // model 2.
        val posizioni = dati.posati.filter {
            it.size >= 4 && it[0].toInt() == indice
        }
        if (posizioni.isEmpty()) return

        try {
            val raw = ctx.assets.open("alberi/$nomeModello.alb").use { it.readBytes() }
            val modello = Alb.leggi(raw) ?: return

            // Rami and fronde both use the branch material. Leaves are handled on their own below
            // because they need an extra UV channel and their own material.
            val sezioni = listOf(modello.rami, modello.fronde)
            // Room for at most three pieces: two sections plus the leaves.
            val parti = ArrayList<Pezzo>(3)
            for (s in sezioni) {
                if (s.numIndici == 0) continue
                // senza la sua trama la sezione si salta
                val mi = istanzaRami(modello.nomeTextura(s.textura), s.sogliaAlfa) ?: continue
                parti.add(Pezzo(buffer(s, false), indici(s), mi))
            }
            val f = modello.foglie
            if (f.numIndici > 0) {
                val mi = istanzaFoglie(modello.nomeTextura(f.textura), f.sogliaAlfa)
                if (mi != null) parti.add(Pezzo(buffer(f, true), indici(f), mi))
            }
            if (parti.isEmpty()) return
            // Buffers are recorded once per model and shared by all of its placements.
            parti.forEach { vertexBuffers.add(it.vb); indexBuffers.add(it.ib) }

            // il volume è quello del modello intero, non della singola
            // sezione.
            val centro = floatArrayOf(
                (modello.min[0] + modello.max[0]) / 2f,
                (modello.min[1] + modello.max[1]) / 2f,
                (modello.min[2] + modello.max[2]) / 2f,
            )
            // Half extents. For example, min x -1 and max x 3 give centre 1 and half-size 2.
            val semi = floatArrayOf(
                (modello.max[0] - modello.min[0]) / 2f,
                (modello.max[1] - modello.min[1]) / 2f,
                (modello.max[2] - modello.min[2]) / 2f,
            )

            for (p in posizioni) {
                val ent = EntityManager.get().create()
                // One primitive per piece, and index i follows the order of parti.
                val rb = RenderableManager.Builder(parti.size)
                    .boundingBox(Box(centro[0], centro[1], centro[2], semi[0], semi[1], semi[2]))
                    .culling(true)
                    .castShadows(false)
                    .receiveShadows(false)
                parti.forEachIndexed { i, pezzo ->
                    rb.geometry(i, RenderableManager.PrimitiveType.TRIANGLES, pezzo.vb, pezzo.ib)
                    rb.material(i, pezzo.mi)
                }
                rb.build(engine, ent)

                // traslazione presa dai campi 1, 3 e 2 della posizione
                val tm = engine.transformManager
                // No rotation or scale is applied, so every placement of a model has the same
                // orientation and size. Only the last column, the translation, changes.
                tm.setTransform(tm.create(ent), floatArrayOf(
                    1f, 0f, 0f, 0f,
                    0f, 1f, 0f, 0f,
                    0f, 0f, 1f, 0f,
                    p[1], p[3], p[2], 1f,
                ))
                scene.addEntity(ent)
                entita.add(ent)
            }
        } catch (e: Exception) {
            // Anything already added to the lists before the exception is still freed in
            // distruggi.
            Log.w("Alberi", "albero $nomeModello non costruito", e)
        }
    }

    /**
     * Vertices are interleaved in one buffer: position at 0 (12 bytes), tangents at 12 (16 bytes),
     * UV0 at 28 (8 bytes), and for leaves UV1 at 36. The stride must match the layout of
     * s.vertici.
     */
    private fun buffer(s: Alb.Sezione, conFoglie: Boolean): VertexBuffer {
        val byte = if (conFoglie) BYTE_FOGLIA else BYTE_RAMO
        val b = VertexBuffer.Builder()
            .bufferCount(1).vertexCount(s.numVertici)
            .attribute(VertexBuffer.VertexAttribute.POSITION, 0,
                VertexBuffer.AttributeType.FLOAT3, 0, byte)
            .attribute(VertexBuffer.VertexAttribute.TANGENTS, 0,
                VertexBuffer.AttributeType.FLOAT4, 12, byte)
            .attribute(VertexBuffer.VertexAttribute.UV0, 0,
                VertexBuffer.AttributeType.FLOAT2, 28, byte)
        if (conFoglie) {
            b.attribute(VertexBuffer.VertexAttribute.UV1, 0,
                VertexBuffer.AttributeType.FLOAT2, 36, byte)
        }
        val vb = b.build(engine)
        vb.setBufferAt(engine, 0, s.vertici)
        return vb
    }

    /**
     * Indices are read as 32-bit unsigned values.
     */
    private fun indici(s: Alb.Sezione): IndexBuffer {
        val ib = IndexBuffer.Builder().indexCount(s.numIndici)
            .bufferType(IndexBuffer.Builder.IndexType.UINT).build(engine)
        ib.setBuffer(engine, s.indici)
        return ib
    }

    /**
     * No texture means no instance is made, and the caller skips the section.
     */
    private fun istanzaRami(nome: String?, soglia: Float): MaterialInstance? {
        val t = textura(nome) ?: return null
        val mi = matRami.createInstance()
        applica(mi, t, soglia)
        istanze.add(mi)
        return mi
    }

    private fun istanzaFoglie(nome: String?, soglia: Float): MaterialInstance? {
        val t = textura(nome) ?: return null
        val mi = matFoglie.createInstance()
        applica(mi, t, soglia)
        mi.setParameter("destra", 1f, 0f, 0f)    // valgono finché non arriva orientaFoglie()
        mi.setParameter("su", 0f, 1f, 0f)
        istanze.add(mi)
        istanzeFoglie.add(mi)
        return mi
    }

    private fun applica(mi: MaterialInstance, t: Texture, soglia: Float) {
        mi.setParameter("mappa", t, CAMPIONATORE)
        mi.setParameter("luminosita", LUMINOSITA)
        // The threshold is stored on a 0–255 scale. For example, 128 becomes about 0.502, and
        // values outside the range are clamped to 0 or 1.
        mi.setMaskThreshold((soglia / 255f).coerceIn(0f, 1f))
    }

    /** Una trama per nome, caricata una volta sola. */
    private fun textura(nome: String?): Texture? {
        if (nome.isNullOrEmpty()) return null
        texture[nome]?.let { return it }
        // An exception from open and a null result from decodeStream both end in a null return.
        val bitmap = try {
            ctx.assets.open("alberi/$nome.png").use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        } ?: return null

        return try {
            val t = Texture.Builder()
                .width(bitmap.width).height(bitmap.height)
                .levels(0xff)
                .format(Texture.InternalFormat.SRGB8_A8)
                .build(engine)
            // Only level 0 is uploaded. generateMipmaps fills the other levels, which the
            // LINEAR_MIPMAP_LINEAR sampler reads.
            TextureHelper.setBitmap(engine, t, 0, bitmap)
            t.generateMipmaps(engine)
            // The bitmap is released only when the upload succeeds.
            bitmap.recycle()
            texture[nome] = t
            t
        } catch (e: Exception) {
            null
        }
    }

    fun distruggi() {
        val tm = engine.transformManager
        val rm = engine.renderableManager
        // Each entity is taken out of the scene before its renderable and transform components and
        // the entity itself are destroyed.
        entita.forEach {
            scene.removeEntity(it)
            rm.destroy(it); tm.destroy(it); EntityManager.get().destroy(it)
        }
        entita.clear()
        istanze.forEach { engine.destroyMaterialInstance(it) }
        istanze.clear(); istanzeFoglie.clear()
        vertexBuffers.forEach { engine.destroyVertexBuffer(it) }; vertexBuffers.clear()
        indexBuffers.forEach { engine.destroyIndexBuffer(it) }; indexBuffers.clear()
        texture.values.forEach { engine.destroyTexture(it) }; texture.clear()
        // The materials are destroyed only after all of their instances are gone.
        engine.destroyMaterial(matRami); engine.destroyMaterial(matFoglie)
    }

    companion object {
        // POSITION + TANGENTS + UV0 = 36, più UV1 nelle foglie = 44.
        private const val BYTE_RAMO = 36
        private const val BYTE_FOGLIA = 44
        private const val LUMINOSITA = 1.6f

        /**
         * REPEAT lets UV coordinates outside 0–1 tile the texture.
         */
        private val CAMPIONATORE = TextureSampler(
            TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
            TextureSampler.MagFilter.LINEAR,
            TextureSampler.WrapMode.REPEAT,
        )

        /** `null` se la mappa non ha alberi o se qualcosa non si carica. */
        fun crea(ctx: Context, engine: Engine, scene: Scene, mappa: String): Alberi? {
            return try {
                // A map with no tree data returns null before any material is loaded. A failure
                // loading either material is caught below.
                val dati = DatiAlberi.da(ctx, mappa) ?: return null
                Alberi(
                    ctx, engine, scene, dati,
                    materiale(ctx, engine, "materials/rami.filamat"),
                    materiale(ctx, engine, "materials/foglie.filamat"),
                )
            } catch (e: Exception) {
                Log.w("Alberi", "niente alberi su $mappa", e)
                null
            }
        }

        private fun materiale(ctx: Context, engine: Engine, percorso: String): Material {
            val raw = ctx.assets.open(percorso).use { it.readBytes() }
            // Filament takes the payload from a direct buffer. rewind sets the position back to 0
            // after put, so the builder reads from the start.
            val bb = ByteBuffer.allocateDirect(raw.size).order(ByteOrder.nativeOrder())
            bb.put(raw); bb.rewind()
            return Material.Builder().payload(bb, raw.size).build(engine)
        }
    }
}
