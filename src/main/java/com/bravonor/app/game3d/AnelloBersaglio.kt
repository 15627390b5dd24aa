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
import com.google.android.filament.TransformManager
import com.google.android.filament.VertexBuffer
import com.google.android.filament.android.TextureHelper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin

/**
 * Anello che segnala il bersaglio selezionato.
 *
 * Due parti distinte nello stesso renderable:
 *
 * - DISCO: piano orizzontale (XZ) di lato 2*[SEMILATO_DISCO],
 *   con UV 0..1 sull'immagine `fx/click_select.png`.
 * - NASTRO: [FACCE] segmenti verticali lungo una circonferenza di
 *   raggio [RAGGIO_NASTRO], con l'immagine `fx/click_select_vertical.png`
 *   ripetuta [GIRI_TRAMA] volte.
 *
 * L'intero renderable ruota attorno all'asse Y a [VELOCITA] rad/s e
 * usa il materiale `fx_tex`, tinto di rosso. Priorita' 6 per l'ordine
 * di disegno rispetto alle altre trasparenze.
 */
class AnelloBersaglio private constructor(
    private val engine: Engine,
    private val scene: Scene,
    private val entita: Int,
    private val materiali: List<MaterialInstance>,
    private val vertexBuffers: List<VertexBuffer>,
    private val indexBuffers: List<IndexBuffer>,
    private val material: Material,
    private val texture: List<Texture>,
) {
    /**
     * Radians, advanced by dt * VELOCITA in posiziona; at 10.471975 rad/s a full turn takes 0.6 s,
     * so a 0.016 s frame adds about 0.168 rad.
     */
    private var angolo = 0f

    private val transformManager: TransformManager = engine.transformManager
    private val transformMatrix = FloatArray(16)

    /**
     * Avanza la rotazione di `dt` secondi attorno all'asse Y e posiziona
     * l'anello in (`x`, `gy`), sollevato di [QUOTA] sopra `altezza`.
     *
     * @param altezza altitudine del terreno sotto il bersaglio
     */
    fun posiziona(x: Float, gy: Float, altezza: Float, dt: Float) {
        // Angolo accumulato, ridotto a [0, TAU).
        angolo = (angolo + dt * VELOCITA) % TAU
        val cos = cos(angolo)
        val sin = sin(angolo)

        // Matrice 4x4 colonna-maggiore: rotazione attorno a Y + traslazione.
        // Col0 = (cos, 0, sin), Col1 = (0, 1, 0), Col2 = (-sin, 0, cos),
        // Col3 = posizione.
        transformMatrix.fill(0f)
        // Column-major indices: 0 and 2 belong to column 0, 8 and 10 to column 2, 12..14 hold the
        // translation.
        transformMatrix[0] = cos
        transformMatrix[2] = sin
        transformMatrix[5] = 1f                                    // Col1.y
        transformMatrix[8] = -sin
        transformMatrix[10] = cos
        transformMatrix[12] = x                                    // Col3.x
        // World Y is up, so the game's second coordinate gy goes into Z.
        transformMatrix[13] = altezza + QUOTA                      // Col3.y
        transformMatrix[14] = gy                                   // Col3.z
        transformMatrix[15] = 1f

        // getInstance returns 0 for an entity without a transform component, and setTransform is
        // then skipped.
        val instance = transformManager.getInstance(entita)
        if (instance != 0) {
            transformManager.setTransform(instance, transformMatrix)
        }
    }

    /** Nasconde l'anello (matrice a scala zero) senza distruggere
     *  le risorse GPU, riusate alla prossima selezione. */
    fun nascondi() {
        // A zero 3x3 part collapses every vertex onto the origin, so nothing is drawn; element 15
        // stays 1 to keep the matrix homogeneous.
        transformMatrix.fill(0f)
        transformMatrix[15] = 1f
        val instance = transformManager.getInstance(entita)
        if (instance != 0) {
            transformManager.setTransform(instance, transformMatrix)
        }
    }

    /** Libera tutte le risorse create in [crea]. */
    fun distruggi() {
        // The renderable, which references the buffers and material instances, is destroyed before
        // them, and the instances before the Material they came from.
        scene.removeEntity(entita)
        engine.renderableManager.destroy(entita)
        engine.transformManager.destroy(entita)
        EntityManager.get().destroy(entita)
        for (mi in materiali) engine.destroyMaterialInstance(mi)
        for (vb in vertexBuffers) engine.destroyVertexBuffer(vb)
        for (ib in indexBuffers) engine.destroyIndexBuffer(ib)
        for (tex in texture) engine.destroyTexture(tex)
        engine.destroyMaterial(material)
    }

    companion object {
        /** Altezza dell'anello sopra il terreno, in unità di gioco. */
        const val QUOTA = 41.60334f

        /** Metà del lato del disco, in unità di gioco. */
        const val SEMILATO_DISCO = 69.834f

        /** Raggio del nastro, in unità di gioco. */
        private const val RAGGIO_NASTRO = 60.774f

        /** Metà dell'altezza verticale del nastro. */
        private const val META_ALTEZZA_NASTRO = 3.17f

        /** Segmenti del nastro. */
        private const val FACCE = 18

        /** Ripetizioni dell'immagine verticale lungo la circonferenza del nastro. */
        private const val GIRI_TRAMA = 3.0f

        /** Velocità di rotazione, in rad/s. */
        private const val VELOCITA = 10.471975f

        /**
         * 2π as Float; also used to build the ribbon angles.
         */
        private const val TAU = 6.2831855f

        /** Colore dell'anello (RGBA). */
        private val ROSSO = floatArrayOf(1.0f, 0.054902f, 0.0f, 1.0f)

        /**
         * Carica il materiale texturizzato, costruisce le due
         * geometrie (disco + nastro come submesh separati), carica
         * le texture e assembla il renderable.
         *
         * Il renderable si crea nascosto (scala 0) e diventa visibile
         * solo con [posiziona]. Restituisce `null` se qualcosa fallisce.
         */
        fun crea(ctx: Context, engine: Engine, scene: Scene): AnelloBersaglio? = try {
            // Filament reads the payload from a direct buffer; rewind returns the position to 0
            // after put.
            val bytes = ctx.assets.open("materials/fx_tex.filamat").use { it.readBytes() }
            val buf = ByteBuffer.allocateDirect(bytes.size)
            buf.put(bytes); buf.rewind()
            val material = Material.Builder().payload(buf, bytes.size).build(engine)

            // ── Disco ────────────────────────────────────────────
            val (discoVb, discoIb) = geometriaDisco(engine)
            // ── Nastro ─────────────────────────────────────────
            val (nastroVb, nastroIb) = geometriaNastro(engine)

            // ── Texture ────────────────────
            val texOrizzontale = caricaTexture(ctx, engine, "fx/click_select.png")
            val texVerticale   = caricaTexture(ctx, engine, "fx/click_select_vertical.png")

            // The disk image spans u and v 0..1 once, so edges are clamped; the ribbon's u runs
            // 0..GIRI_TRAMA and needs REPEAT to tile three times.
            val instanceDisco = material.createInstance().configura(texOrizzontale, ripeti = false)
            val instanceNastro = material.createInstance().configura(texVerticale, ripeti = true)

            val entita = EntityManager.get().create()
            // Two primitives: 0 is the disk, 1 the ribbon, each with its own buffers and material
            // instance. The box is centre plus half-extents, and the ribbon radius 60.774 fits
            // inside the disk half-side 69.834.
            RenderableManager.Builder(2)
                .boundingBox(Box(
                    0f, 0f, 0f,
                    SEMILATO_DISCO, META_ALTEZZA_NASTRO, SEMILATO_DISCO,
                ))
                // Prim 0: disco
                .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, discoVb, discoIb)
                .material(0, instanceDisco)
                // Prim 1: nastro
                .geometry(1, RenderableManager.PrimitiveType.TRIANGLES, nastroVb, nastroIb)
                .material(1, instanceNastro)
                .culling(false)
                .castShadows(false)
                .receiveShadows(false)
                .priority(6)
                .build(engine, entita)
            // The renderable builder does not add a transform component; without it posiziona and
            // nascondi would get instance 0 and never move the ring.
            if (!engine.transformManager.hasComponent(entita)) {
                engine.transformManager.create(entita)
            }
            scene.addEntity(entita)

            // apply { nascondi() } makes the ring start collapsed until the first posiziona.
            AnelloBersaglio(
                engine, scene, entita,
                listOf(instanceDisco, instanceNastro),
                listOf(discoVb, nastroVb),
                listOf(discoIb, nastroIb),
                material,
                listOf(texOrizzontale, texVerticale),
            ).apply { nascondi() }
        } catch (e: Exception) {
            null
        }

        /** 4 vertici quad interleaved pos+uv (stride 20),
         *  indici (0,1,2)/(0,2,3), sul piano orizzontale Y=0. */
        private fun geometriaDisco(engine: Engine): Pair<VertexBuffer, IndexBuffer> {
            // The quad is 2 * 69.834 = 139.668 units per side, centred on the origin.
            val s = SEMILATO_DISCO
            val vertici = floatArrayOf(
                // posX, posY, posZ,  u, v
                -s, 0f, -s,  0f, 0f,   // sin top
                s, 0f, -s,  1f, 0f,   // destra top
                s, 0f,  s,  1f, 1f,   // destra inf
                -s, 0f,  s,  0f, 1f,   // sinistra inf
            )
            val indici = shortArrayOf(0, 1, 2, 0, 2, 3)
            return buffers(engine, vertici, indici)
        }

        /**
         * [FACCE] segmenti quad verticali lungo la circonferenza di
         * raggio `RAGGIO_NASTRO`. Per ogni posizione j:
         *
         *     X = R * cos(2pi * j / N)
         *     Z = R * sin(2pi * j / N)
         *     Y = +/- META_ALTEZZA_NASTRO  (2 vertici)
         *     U = j / N * GIRI_TRAMA
         *
         * per `2(N+1)` vertici e `6N` indici.
         */
        private fun geometriaNastro(engine: Engine): Pair<VertexBuffer, IndexBuffer> {
            // With 18 faces: 38 vertices (190 floats) and 108 indices.
            val n = FACCE
            // stride 20 byte (5 float): pos(3) + uv(2).
            // 2*(N+1) vertici: l'ultima coppia chiude il giro sulla prima posizione.
            val vertici = FloatArray(2 * (n + 1) * 5)
            var idx = 0
            for (j in 0..n) {
                // f goes from 0 to 1 inclusive; at j = n the position repeats j = 0 but u is
                // GIRI_TRAMA, so the texture closes without a seam under REPEAT, which a single
                // shared vertex could not do.
                val f = j.toFloat() / n.toFloat()
                val a = TAU * f
                val x = cos(a.toDouble()).toFloat() * RAGGIO_NASTRO
                val z = sin(a.toDouble()).toFloat() * RAGGIO_NASTRO
                val u = f * GIRI_TRAMA   // GIRI_TRAMA ripetizioni sulla circonferenza
                // Vertice basso (V=1)
                vertici[idx++] = x; vertici[idx++] = -META_ALTEZZA_NASTRO; vertici[idx++] = z
                vertici[idx++] = u; vertici[idx++] = 1.0f
                // Vertice alto (V=0)
                vertici[idx++] = x; vertici[idx++] = META_ALTEZZA_NASTRO; vertici[idx++] = z
                vertici[idx++] = u; vertici[idx++] = 0.0f
            }
            // Due triangoli per segmento: (b, b+1, b+3), (b, b+3, b+2),
            // con b = 2*j.
            val indici = ShortArray(n * 6)
            var i = 0
            for (j in 0 until n) {
                // b is the bottom vertex of position j, b + 1 its top, and b + 2 and b + 3 the
                // pair at j + 1; the largest index, 37, fits an unsigned short.
                val b = (j * 2).toShort()
                indici[i++] = b
                indici[i++] = (b + 1).toShort()
                indici[i++] = (b + 3).toShort()
                indici[i++] = b
                indici[i++] = (b + 3).toShort()
                indici[i++] = (b + 2).toShort()
            }
            return buffers(engine, vertici, indici)
        }

        /** Helper: VertexBuffer interleaved pos+uv + IndexBuffer USHORT. */
        private fun buffers(
            engine: Engine,
            vertici: FloatArray,
            indici: ShortArray,
        ): Pair<VertexBuffer, IndexBuffer> {
            // Four bytes per float in native order; vertexCount is size / 5 because each vertex is
            // 5 floats, so the disk's 20 floats give 4 vertices.
            val vertBuf = ByteBuffer.allocateDirect(vertici.size * 4).order(ByteOrder.nativeOrder())
            for (f in vertici) vertBuf.putFloat(f)
            vertBuf.rewind()

            // Stride 20 bytes; UV starts at byte 12, right after the three position floats.
            val vb = VertexBuffer.Builder()
                .bufferCount(1)
                .vertexCount(vertici.size / 5)
                .attribute(
                    VertexBuffer.VertexAttribute.POSITION, 0,
                    VertexBuffer.AttributeType.FLOAT3, 0, 20,
                )
                .attribute(
                    VertexBuffer.VertexAttribute.UV0, 0,
                    VertexBuffer.AttributeType.FLOAT2, 12, 20,
                )
                .build(engine)
            vb.setBufferAt(engine, 0, vertBuf)

            val idxBuf = ByteBuffer.allocateDirect(indici.size * 2).order(ByteOrder.nativeOrder())
            for (s in indici) idxBuf.putShort(s)
            idxBuf.rewind()
            val ib = IndexBuffer.Builder()
                .indexCount(indici.size)
                .bufferType(IndexBuffer.Builder.IndexType.USHORT)
                .build(engine)
            ib.setBuffer(engine, idxBuf)

            return vb to ib
        }

        /** Carica l'immagine in `percorso` in una texture GPU sRGB. */
        private fun caricaTexture(ctx: Context, engine: Engine, percorso: String): Texture {
            val bmp: Bitmap = ctx.assets.open(percorso).use { BitmapFactory.decodeStream(it) }
            val tex = Texture.Builder()
                .width(bmp.width).height(bmp.height).levels(1)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(Texture.InternalFormat.SRGB8_A8)
                .build(engine)
            TextureHelper.setBitmap(engine, tex, 0, bmp)
            return tex
        }

        /** Configura un MaterialInstance: colore rosso in `color` e
         *  `tex` con filtro `LINEAR`; wrap `REPEAT` se `ripeti`, altrimenti
         *  `CLAMP_TO_EDGE`. Il disco usa `ripeti = false`, il nastro `true`.
         */
        private fun MaterialInstance.configura(texture: Texture, ripeti: Boolean): MaterialInstance {
            // Both instances get the same red tint; only the texture and wrap mode differ.
            setParameter("color", ROSSO[0], ROSSO[1], ROSSO[2], ROSSO[3])
            setParameter(
                "tex", texture,
                TextureSampler(
                    TextureSampler.MinFilter.LINEAR,
                    TextureSampler.MagFilter.LINEAR,
                    if (ripeti) TextureSampler.WrapMode.REPEAT
                    else TextureSampler.WrapMode.CLAMP_TO_EDGE,
                ),
            )
            return this
        }
    }
}
