package com.bravonor.app.game3d

import android.content.Context
import com.google.android.filament.Box
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.VertexBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Segnalini low-poly a forma di diamante (ottaedro). Modello e materiale sono
 * condivisi; ogni segnalino è un'entità Filament separata con la propria
 * istanza di materiale.
 */
class Segnalini private constructor(
    private val vertexBuffer: VertexBuffer,
    private val indexBuffer: IndexBuffer,
    private val material: Material,
) {
    /** Istanze di materiale distinte per segnalino → colore indipendente. */
    private val istanze = mutableMapOf<Int, MaterialInstance>() // entità -> istanza

    /** Crea un segnalino col [colore] dato e lo aggiunge alla scena. */
    fun crea(engine: Engine, scene: Scene, colore: FloatArray): Int {
        val mi = material.createInstance()
        mi.setParameter("colore", colore[0], colore[1], colore[2])
        val ent = EntityManager.get().create()
        engine.transformManager.create(ent) // posiziona ne imposta la trasformazione
        // Box takes a center and half-extents, so this box spans -1..1 on every axis and encloses
        // the ±1 by ±0.6 octahedron.
        RenderableManager.Builder(1)
            // bbox locale che contiene il diamante
            .boundingBox(Box(0f, 0f, 0f, 1f, 1f, 1f))
            .geometry(0, RenderableManager.PrimitiveType.TRIANGLES,
                vertexBuffer, indexBuffer, 0, INDICI.size)
            .material(0, mi)
            .culling(false)
            .castShadows(false)
            .receiveShadows(false)
            .build(engine, ent)
        // The instance is recorded here so that distruggi can release it.
        istanze[ent] = mi
        scene.addEntity(ent)
        return ent
    }

    /** Posa il diamante nel punto (x,y) del piano, a quota `altezza`, con scala `scala`. */
    fun posiziona(engine: Engine, e: Int, x: Float, y: Float, altezza: Float, scala: Float) {
        // Scala uniforme `scala`, traslato a (x, altezza, y).
        val m = floatArrayOf(
            scala, 0f, 0f, 0f,
            0f, scala, 0f, 0f,
            0f, 0f, scala, 0f,
            x, altezza, y, 1f,
        )
        // The matrix is column-major, so its last four values are the translation; the plane's y
        // goes to world z because y is the height.
        val tm = engine.transformManager
        tm.setTransform(tm.getInstance(e), m)
    }

    /** Cambia il colore di un segnalino. */
    fun cambiaColore(e: Int, colore: FloatArray) {
        // An unknown entity is ignored; colore must hold at least three values.
        istanze[e]?.setParameter("colore", colore[0], colore[1], colore[2])
    }

    /** Rimuove e rilascia un segnalino. */
    fun distruggi(engine: Engine, scene: Scene, e: Int) {
        scene.removeEntity(e)
        engine.destroyEntity(e)
        EntityManager.get().destroy(e)
        // The material instance is destroyed only after the renderable that used it has been
        // destroyed.
        istanze.remove(e)?.let { engine.destroyMaterialInstance(it) }
    }

    fun distruggiTutto(engine: Engine, scene: Scene) {
        val ents = istanze.keys.toList()       // snapshot: `distruggi` muta la mappa
        ents.forEach { distruggi(engine, scene, it) }
        // The shared buffers and material are released only after every segnalino, because the
        // renderables and instances depend on them; the object is unusable afterwards.
        engine.destroyVertexBuffer(vertexBuffer)
        engine.destroyIndexBuffer(indexBuffer)
        engine.destroyMaterial(material)
    }

    companion object {
        // ── Ottaedro (diamante): 6 vertici, 24 indici. ──
        // Base a y=0 con 4 vertici (E-S-O-N) + due punte (top/bot, y=±L).
        private const val L = 0.6f // distanza delle due punte dalla base
        /**
         * Culling is disabled, so triangle winding does not affect visibility.
         */
        private val VERTICI = floatArrayOf(
            //  x     y    z      (y è l'altezza: la base giace sul piano y=0)
            0f, L, 0f,   // 0: TOP
            1f, 0f, 0f,   // 1: E
            0f, 0f, 1f,   // 2: S
            -1f, 0f, 0f,   // 3: O
            0f, 0f, -1f,   // 4: N
            0f, -L, 0f,   // 5: BOT
        )
        // 8 facce (3 indici ciascuna), eseguite come lista di triangoli.
        private val INDICI = shortArrayOf(
            0, 1, 2,  0, 2, 3,  0, 3, 4,  0, 4, 1,   // semi-ottaedro superiore
            5, 2, 1,  5, 3, 2,  5, 4, 3,  5, 1, 4,   // semi-ottaedro inferiore
        )

        /** Colori predefiniti dei segnalini. */
        val COLORE_MOSTRO = floatArrayOf(0.55f, 0.05f, 0.05f) // rosso
        val COLORE_NPC = floatArrayOf(0.55f, 0.42f, 0.05f) // giallo

        /**
         * Costruisce il modello low-poly e il materiale dei segnalini. Null se
         * qualcosa non si carica.
         */
        fun crea(ctx: Context, engine: Engine): Segnalini? {
            // I buffer già costruiti, liberati nel catch se la costruzione si ferma a metà.
            var vertice: VertexBuffer? = null
            var indice: IndexBuffer? = null
            return try {
                // 18 floats × 4 bytes = 72 bytes in native order; rewind so the data is read from
                // position 0.
                val vb = ByteBuffer.allocateDirect(VERTICI.size * 4).order(ByteOrder.nativeOrder())
                VERTICI.forEach { vb.putFloat(it) }
                vb.rewind()
                // 6 vertices (18 / 3), each a single FLOAT3 position with a 12-byte stride.
                vertice = VertexBuffer.Builder()
                    .bufferCount(1)
                    .vertexCount(VERTICI.size / 3)
                    .attribute(VertexBuffer.VertexAttribute.POSITION, 0,
                        VertexBuffer.AttributeType.FLOAT3, 0, 12)
                    .build(engine)
                vertice.setBufferAt(engine, 0, vb)

                // 24 indices × 2 bytes = 48 bytes, read as USHORT; every index is at most 5.
                val ib = ByteBuffer.allocateDirect(INDICI.size * 2).order(ByteOrder.nativeOrder())
                INDICI.forEach { ib.putShort(it) }
                ib.rewind()
                indice = IndexBuffer.Builder()
                    .indexCount(INDICI.size)
                    .bufferType(IndexBuffer.Builder.IndexType.USHORT)
                    .build(engine)
                indice.setBuffer(engine, ib)

                val payload = ctx.assets.open("materials/segnalino.filamat")
                    .use { it.readBytes() }
                val pb = ByteBuffer.allocateDirect(payload.size)
                pb.put(payload)
                pb.rewind()
                val mat = Material.Builder().payload(pb, payload.size).build(engine)

                Segnalini(vertice, indice, mat)
            } catch (e: Exception) {
                // Any failure, including a missing material asset, frees the buffers already built
                // and yields null.
                vertice?.let { engine.destroyVertexBuffer(it) }
                indice?.let { engine.destroyIndexBuffer(it) }
                null
            }
        }
    }
}
