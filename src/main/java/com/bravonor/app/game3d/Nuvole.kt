/*
 * Builds a flat cloud layer for a Filament scene: a two-triangle square with interleaved positions
 * and UVs, a material read from assets, a repeating cloud texture and the texture returned by
 * Cielo.tabella. crea builds all of these, adds the entity to the scene and returns null on any
 * failure. After that, aggiorna is meant to run every frame to advance the UV scroll and keep the
 * square centred above the eye. distruggi removes the entity and frees every Filament object the
 * instance holds, so the instance must not be used after it.
 */
package com.bravonor.app.game3d

import android.content.Context
import android.graphics.Bitmap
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
 * Strato di nuvole piatto: un piano di semilato MEZZO_LATO tenuto a QUOTA
 * sopra l'occhio, con la tessera delle nuvole che scorre lentamente.
 */
class Nuvole private constructor(
    private val entita: Int,
    private val vertexBuffer: VertexBuffer,
    private val indexBuffer: IndexBuffer,
    private val material: Material,
    private val istanza: MaterialInstance,
    private val texNuvole: Texture,
    private val texCielo: Texture,
) {
    /**
     * The UV offset sent to the material's "scorrimento" parameter; both components grow at the
     * same rate, so they always stay equal.
     */
    private var scrollU = 0f
    private var scrollV = 0f

    /**
     * Un passo di frame: avanza lo scorrimento e ripiazza il piano sopra
     * l'occhio (occhioX, occhioY + QUOTA, occhioZ).
     */
    fun aggiorna(engine: Engine, dt: Float, occhioX: Float, occhioY: Float, occhioZ: Float) {
        // Scorrimento in UV, riportato in [0, 1).
        scrollU = (scrollU + dt * VELOCITA).let { if (it >= 1f) it - 1f else it }
        // One subtraction keeps the value in [0, 1) only while dt * VELOCITA is below 1. For
        // example, 0.99999 + 0.000064 gives 1.000054, which wraps to 0.000054.
        scrollV = (scrollV + dt * VELOCITA).let { if (it >= 1f) it - 1f else it }
        istanza.setParameter("scorrimento", scrollU, scrollV)

        // Matrice column-major: traslazione nell'ultima colonna.
        val m = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            occhioX, occhioY + QUOTA, occhioZ, 1f,
        )
        // getInstance succeeds only because crea gave entita a transform component. The rotation
        // stays identity, so the plane stays horizontal and only moves with the eye. For an eye at
        // (10, 2, -5), the plane sits at (10, 30002, -5).
        engine.transformManager.setTransform(engine.transformManager.getInstance(entita), m)
    }

    /**
     * The entity leaves the scene before it is destroyed, and the material instance is freed
     * before its material. texCielo is freed here too, so this object owns the texture from
     * Cielo.tabella.
     */
    fun distruggi(engine: Engine, scene: Scene) {
        scene.removeEntity(entita)
        engine.destroyEntity(entita)
        EntityManager.get().destroy(entita)
        engine.destroyMaterialInstance(istanza)
        engine.destroyMaterial(material)
        engine.destroyVertexBuffer(vertexBuffer)
        engine.destroyIndexBuffer(indexBuffer)
        engine.destroyTexture(texNuvole)
        engine.destroyTexture(texCielo)
    }

    /**
     * The plane is 400 000 units across and 30 000 above the eye. The tile repeats 4 times per
     * side, which is 100 000 units per repeat.
     */
    companion object {
        private const val MEZZO_LATO = 200_000f
        private const val QUOTA = 30_000f
        /** Ripetizioni della tessera nuvole sull'intero lato. */
        private const val RIPETIZIONI = 4f
        /** Velocità di scorrimento delle UV per unità di dt. */
        private const val VELOCITA = 0.004f

        // 4 vertici del piano: pos.xyz + uv, intercalati (stride 20).
        private val VERTICI = floatArrayOf(
            -MEZZO_LATO, 0f, -MEZZO_LATO,           0f, 0f,
             MEZZO_LATO, 0f, -MEZZO_LATO,           1f, 0f,
            -MEZZO_LATO, 0f,  MEZZO_LATO,           0f, 1f,
             MEZZO_LATO, 0f,  MEZZO_LATO,           1f, 1f,
        )
        /**
         * Two triangles, 0-1-2 and 2-1-3, share the diagonal from vertex 1 to vertex 2. Culling is
         * turned off below, so the winding does not hide the plane when seen from beneath.
         */
        private val INDICI = shortArrayOf(0, 1, 2, 2, 1, 3)

        /**
         * Costruisce e aggiunge alla scena; null se qualcosa va storto,
         * con l'errore nel log.
         */
        fun crea(ctx: Context, engine: Engine, scene: Scene): Nuvole? = try {
            // 20 floats of 4 bytes each make 80 bytes. Filament reads the buffer in native order,
            // and rewind moves the position back to 0 so the upload starts at the first float.
            val vb = ByteBuffer.allocateDirect(VERTICI.size * 4).order(ByteOrder.nativeOrder())
            VERTICI.forEach { vb.putFloat(it) }
            vb.rewind()
            // The stride is 20 bytes, or 5 floats per vertex. The UVs start at byte 12, just after
            // the three position floats.
            val vertexBuffer = VertexBuffer.Builder()
                .bufferCount(1).vertexCount(4)
                .attribute(VertexBuffer.VertexAttribute.POSITION, 0,
                    VertexBuffer.AttributeType.FLOAT3, 0, 20)
                .attribute(VertexBuffer.VertexAttribute.UV0, 0,
                    VertexBuffer.AttributeType.FLOAT2, 12, 20)
                .build(engine)
            vertexBuffer.setBufferAt(engine, 0, vb)

            // 6 indices of 2 bytes each make 12 bytes, which matches the USHORT index type.
            val ib = ByteBuffer.allocateDirect(INDICI.size * 2).order(ByteOrder.nativeOrder())
            INDICI.forEach { ib.putShort(it) }
            ib.rewind()
            val indexBuffer = IndexBuffer.Builder()
                .indexCount(INDICI.size).bufferType(IndexBuffer.Builder.IndexType.USHORT).build(engine)
            indexBuffer.setBuffer(engine, ib)

            // The whole .filamat file is copied into a direct buffer, as the material payload
            // needs.
            val mat = ctx.assets.open("materials/nuvole.filamat").use { it.readBytes() }
            val matBuffer = ByteBuffer.allocateDirect(mat.size)
            matBuffer.put(mat); matBuffer.rewind()
            val material = Material.Builder().payload(matBuffer, mat.size).build(engine)
            val istanza = material.createInstance()
            // A cloud texture that cannot be loaded frees what is built above, the way distruggi
            // does, before the failure goes on to the catch below.
            val texNuvole = try { caricaNuvole(ctx, engine) } catch (e: Exception) {
                engine.destroyMaterialInstance(istanza); engine.destroyMaterial(material)
                engine.destroyVertexBuffer(vertexBuffer); engine.destroyIndexBuffer(indexBuffer)
                throw e
            }
            val texCielo = Cielo.tabella(engine)
            // REPEAT wraps coordinates beyond [0, 1] so the tile can repeat and scroll.
            // LINEAR_MIPMAP_LINEAR uses the mip chain that caricaNuvole generates.
            istanza.setParameter("nuvole", texNuvole,
                TextureSampler(TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
                    TextureSampler.MagFilter.LINEAR, TextureSampler.WrapMode.REPEAT))
            istanza.setParameter("cielo", texCielo,
                TextureSampler(TextureSampler.MinFilter.LINEAR,
                    TextureSampler.MagFilter.LINEAR, TextureSampler.WrapMode.CLAMP_TO_EDGE))
            istanza.setParameter("scorrimento", 0f, 0f)
            istanza.setParameter("ripetizioni", RIPETIZIONI)
            istanza.setParameter("quotaRelativa", 0.15f)

            val entita = EntityManager.get().create()
            engine.transformManager.create(entita) // aggiorna la sposta sopra l'occhio
            // Filament's Box takes a centre and half-extents, so this box spans the whole plane
            // with a height of 2. Shadows are off on both sides.
            RenderableManager.Builder(1)
                .boundingBox(Box(0f, 0f, 0f, MEZZO_LATO, 1f, MEZZO_LATO))
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES,
                    vertexBuffer, indexBuffer, 0, INDICI.size)
                .material(0, istanza)
                .culling(false)
                .castShadows(false)
                .receiveShadows(false)
                .priority(0)
                .build(engine, entita)
            scene.addEntity(entita)
            Nuvole(entita, vertexBuffer, indexBuffer, material, istanza, texNuvole, texCielo)
        } catch (e: Exception) {
            // Any failure above ends here, including the rethrow from the texture load. The caller
            // gets null and runs without clouds.
            Log.w("Nuvole", "cielo senza nuvole", e)
            null
        }
    }
}

/**
 * La tessera nuvole da `cielo/nuvole.png` (RGBA8), su tutti i livelli di mip.
 */
internal fun caricaNuvole(ctx: Context, engine: Engine): Texture {
    val bmp = ctx.assets.open("cielo/nuvole.png").use {
        // ARGB_8888 decoding gives 4 bytes per pixel, matching the RGBA8 texture that setBitmap
        // fills.
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        })
    } ?: throw IllegalStateException("cielo/nuvole.png illeggibile")
    // Gives the bit length of the larger side, which is the full mip count. A 256-pixel side has
    // 23 leading zeros, so 9 levels (256 down to 1); a 300-pixel side also gives 9.
    val livelli = 32 - Integer.numberOfLeadingZeros(maxOf(bmp.width, bmp.height))
    val tex = Texture.Builder()
        .width(bmp.width).height(bmp.height).levels(livelli)
        .sampler(Texture.Sampler.SAMPLER_2D)
        .format(Texture.InternalFormat.RGBA8)
        .build(engine)
    TextureHelper.setBitmap(engine, tex, 0, bmp)
    // Only level 0 is uploaded; every smaller level is built from it on the GPU.
    tex.generateMipmaps(engine)
    bmp.recycle() // i dati sono già nella texture
    return tex
}
