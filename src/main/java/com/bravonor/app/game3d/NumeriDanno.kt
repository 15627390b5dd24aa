/*
 * Floating damage numbers for a Filament scene. crea loads five emitter specs, twenty-two
 * textures, one material and a shared quad, then builds a fixed pool of 64 digit entities, each
 * with its own material instance. mostra turns a hit into decimal digits, or into a miss label
 * when the dodge or parry bit is set, and lights pool slots. aggiorna must run every frame to age,
 * move and redraw the lit slots, and it hides expired ones by collapsing their transform. Both
 * read the camera into shared scratch arrays that accendi and disegna then use, and distruggi
 * releases every entity and GPU object.
 */
package com.bravonor.app.game3d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.google.android.filament.Box
import com.google.android.filament.Camera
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
import com.google.gson.Gson
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Scia dei numeri sopra chi colpisce e chi viene colpito.
 */
class NumeriDanno private constructor(
    private val engine: Engine,
    private val scene: Scene,
    private val specifiche: Map<String, EmitterSpec>,
    private val texture: Map<String, Texture>,
    private val cifre: Array<Cifra>,
    private val risorse: List<Any>,
) {

    /**
     * SUBITO uses the "damage" textures and alternates between two effects; INFLITTO always uses
     * the "target" effect and textures.
     */
    enum class Tipo { SUBITO, INFLITTO }

    /**
     * `flag` è la parola dei flag del colpo: bit 2 schivo, bit 3 parata.
     * Schivo e parata mostrano la scritta al posto del numero.
     */
    fun mostra(valore: Int, tipo: Tipo, flag: Int, x: Float, quota: Float, z: Float, camera: Camera) {
        // Must come first: accendi reads destra and destraPiana, which are filled here from this
        // camera.
        baseCamera(camera)
        if (flag and (FLAG_SCHIVATA or FLAG_PARATA) != 0) {
            // A miss lights a single slot at posto 0, so it sits exactly at x, quota, z.
            accendi(if (tipo == Tipo.SUBITO) "miss" else "target_miss",
                if (tipo == Tipo.SUBITO) "damage_miss" else "target_miss",
                x, quota, z, 0)
            return
        }
        // Il danno subito alterna tra due effetti a ogni colpo.
        val base = if (tipo == Tipo.INFLITTO) "target"
            else if (alterna) "damage_1" else "damage"
        // The toggle happens after base is chosen, so the first hit taken uses "damage", the
        // second "damage_1", and so on.
        if (tipo == Tipo.SUBITO) alterna = !alterna
        val cifra = if (tipo == Tipo.SUBITO) "damage" else "target"
        // Numera da destra: unita', decine, centinaia.
        var rimasto = valore; var posto = 0
        // A value of 0 or below lights nothing. Example: 347 lights digit 7 at posto 0, 4 at posto
        // 1 and 3 at posto 2. Past eight digits the higher ones are dropped.
        while (rimasto > 0 && posto < MAX_CIFRE) {
            accendi(base, "${cifra}_${rimasto % 10}", x, quota, z, posto)
            rimasto /= 10; posto++
        }
    }

    /**
     * Shared by all SUBITO calls and never reset.
     */
    private var alterna = false

    private fun accendi(fx: String, nomeTex: String, x: Float, quota: Float, z: Float, posto: Int) {
        // A missing effect or texture makes the call do nothing, without an error.
        val spec = specifiche[fx] ?: return
        val tex = texture[nomeTex] ?: return
        // Una spenta, se c'e'; altrimenti si ricicla quella a cui resta meno vita.
        val c = cifre.firstOrNull { !it.viva } ?: cifre.minByOrNull { it.vita - it.eta } ?: return
        c.viva = true; c.eta = 0f
        c.vita = curva(spec.cycleCurves["life"], 0f)
        // A life of zero or less would give u = eta / vita a zero or negative divisor in aggiorna,
        // so the slot is released at once.
        if (c.vita <= 0f) { c.viva = false; return }
        c.spec = spec
        c.mezzaAltezza = curva(spec.cycleCurves["sizeX"], 0f)
        c.mezzaLarghezza = curva(spec.cycleCurves["sizeY"], 0f)
        // Posto 0 e' il piu' a destra; i posti vanno verso sinistra di un passo fisso.
        val quanto = -posto * SPAZIO_CIFRA
        c.pos[0] = x + destra[0] * quanto
        c.pos[1] = quota + destra[1] * quanto
        c.pos[2] = z + destra[2] * quanto
        // La direzione di partenza ruota con la camera sul piano del suolo.
        val velocita = curva(spec.cycleCurves["velocity"], 0f)
        val dx = curva(spec.cycleCurves["dirX"], 0f) * velocita
        val dy = curva(spec.cycleCurves["dirY"], 0f) * velocita
        val dz = curva(spec.cycleCurves["dirZ"], 0f) * velocita
        // dirX runs along the flat camera right and dirY along (right.z, 0, -right.x),
        // perpendicular to it on the ground, while dirZ becomes vertical speed. With right = (1,
        // 0, 0) the velocity is (dx, dz, -dy).
        c.vel[0] = dx * destraPiana[0] + dy * destraPiana[2]
        c.vel[1] = dz
        c.vel[2] = dx * destraPiana[2] - dy * destraPiana[0]
        // Ogni cifra ha la sua istanza del materiale.
        c.materiale.setParameter("tex", tex, CAMPIONATORE)
    }

    fun aggiorna(dt: Float, camera: Camera) {
        // A zero or negative step neither ages nor redraws anything, and it also skips the camera
        // refresh.
        if (dt <= 0f) return
        baseCamera(camera)
        // L'attrito delle curve vale per frame a 60 fps.
        val frames = dt * 60f
        for (c in cifre) {
            val spec = c.spec
            if (!c.viva || spec == null) continue
            c.eta += dt
            // Expired slots are hidden through spegni here. A slot that is not lit is never
            // touched, so it keeps whatever transform it had last.
            if (c.eta >= c.vita) { c.viva = false; spegni(c); continue }
            val u = c.eta / c.vita
            val aria = curva(spec.lifeCurves["air"], u)
            // Example: air 0.1 at 30 fps leaves 0.9^2 = 0.81 of the speed, the same as two 60 fps
            // frames. Clamping keeps the base in 0..1 so pow never gets a negative base.
            if (aria != 0f) {
                // Attrito in forma esponenziale scalata: un frame lungo frena esattamente
                // quanto i piccoli che sommerebbe.
                val rimasto = (1f - aria).coerceIn(0f, 1f).pow(frames)
                c.vel[0] *= rimasto; c.vel[1] *= rimasto; c.vel[2] *= rimasto
            }
            // Gravity changes velocity before the position step, so the move below already uses
            // this frame's velocity.
            c.vel[1] -= curva(spec.lifeCurves["gravity"], u) * dt
            c.pos[0] += c.vel[0] * dt; c.pos[1] += c.vel[1] * dt; c.pos[2] += c.vel[2] * dt
            disegna(c, spec, u)
        }
    }

    private fun disegna(c: Cifra, spec: EmitterSpec, u: Float) {
        val w = c.mezzaLarghezza * curva(spec.lifeCurves["scaleY"], u)  // larghezza
        val h = c.mezzaAltezza * curva(spec.lifeCurves["scaleX"], u)    // altezza
        // Quad rivolto alla camera: destra e alto sono gli assi della camera.
        val alto = floatArrayOf(c16[4], c16[5], c16[6])
        mat.fill(0f)
        // The quad spans -0.5..0.5, so scaling by 2w gives a full width of 2w. Example: w = 10
        // gives 20 units along the right axis.
        mat[0] = destra[0] * 2f * w; mat[1] = destra[1] * 2f * w; mat[2] = destra[2] * 2f * w
        mat[4] = alto[0] * 2f * h; mat[5] = alto[1] * 2f * h; mat[6] = alto[2] * 2f * h
        // Terza colonna: il prodotto vettoriale destra x alto, in piccolo.
        mat[8] = (destra[1] * alto[2] - destra[2] * alto[1]) * 0.01f
        mat[9] = (destra[2] * alto[0] - destra[0] * alto[2]) * 0.01f
        mat[10] = (destra[0] * alto[1] - destra[1] * alto[0]) * 0.01f
        mat[12] = c.pos[0]; mat[13] = c.pos[1]; mat[14] = c.pos[2]; mat[15] = 1f
        // getInstance yields 0 when the entity has no transform component, and then the update is
        // skipped.
        tm.getInstance(c.entita).takeIf { it != 0 }?.let { tm.setTransform(it, mat) }
        // Colore portato in lineare con gamma 2.2; l'alfa resta com'e'.
        val g = 2.2f
        // Clamping before pow keeps a negative curve value from giving NaN. Example: 0.5 becomes
        // about 0.218 in linear.
        c.materiale.setParameter("color",
            curva(spec.lifeCurves["r"], u).coerceIn(0f, 1f).pow(g),
            curva(spec.lifeCurves["g"], u).coerceIn(0f, 1f).pow(g),
            curva(spec.lifeCurves["b"], u).coerceIn(0f, 1f).pow(g),
            curva(spec.lifeCurves["a"], u).coerceIn(0f, 1f))
    }

    private fun spegni(c: Cifra) {
        tm.getInstance(c.entita).takeIf { it != 0 }?.let {
            // An all-zero matrix with only w = 1 shrinks the quad to a point at the origin, so it
            // draws nothing but stays in the scene for reuse.
            mat.fill(0f); mat[15] = 1f
            tm.setTransform(it, mat)
        }
    }

    /**
     * The scratch arrays below are reused on every call, so no matrix is allocated per frame or
     * per digit.
     */
    private val tm: TransformManager = engine.transformManager
    private val c16 = FloatArray(16)
    private val destra = FloatArray(3)
    private val destraPiana = FloatArray(3)
    private val mat = FloatArray(16)
    /**
     * destra is the camera's full right axis. destraPiana is the same axis with its height dropped
     * and then normalized, unless it is almost vertical, in which case it is left as it is.
     */
    private fun baseCamera(camera: Camera) {
        camera.getModelMatrix(c16)
        destra[0] = c16[0]; destra[1] = c16[1]; destra[2] = c16[2]
        destraPiana[0] = c16[0]; destraPiana[1] = 0f; destraPiana[2] = c16[2]
        val lung = sqrt(destraPiana[0] * destraPiana[0] + destraPiana[2] * destraPiana[2])
        if (lung > 1e-6f) { destraPiana[0] /= lung; destraPiana[2] /= lung }
    }

    /**
     * After this call the pool and its GPU objects are gone, so mostra and aggiorna must not be
     * called again.
     */
    fun distruggi() {
        val em = EntityManager.get()
        for (c in cifre) {
            // Each entity leaves the scene before its renderable, transform and entity are
            // destroyed. Instances go before the material they come from.
            scene.removeEntity(c.entita)
            engine.renderableManager.destroy(c.entita)
            engine.transformManager.destroy(c.entita)
            em.destroy(c.entita)
            engine.destroyMaterialInstance(c.materiale)
        }
        // The material was added last to risorse in crea, so it is destroyed after its textures
        // and buffers, and after every instance from the loop above. Items of any other type are
        // ignored.
        for (r in risorse) when (r) {
            is VertexBuffer -> engine.destroyVertexBuffer(r)
            is IndexBuffer -> engine.destroyIndexBuffer(r)
            is Texture -> engine.destroyTexture(r)
            is Material -> engine.destroyMaterial(r)
        }
    }

    class Cifra {
        /**
         * The entity id, assigned once in crea. Recycling never changes it.
         */
        var entita = 0
        lateinit var materiale: MaterialInstance
        /**
         * Stays null until the first accendi, and aggiorna skips a slot while it is null.
         */
        var spec: EmitterSpec? = null
        var viva = false
        var eta = 0f
        /**
         * Seconds of life, read from the "life" curve when lit. eta counts up to it.
         */
        var vita = 1f
        var mezzaAltezza = 0f
        var mezzaLarghezza = 0f
        val pos = FloatArray(3)
        val vel = FloatArray(3)
    }

    companion object {
        /**
         * Caps how many decimal digits one value can show.
         */
        private const val MAX_CIFRE = 8
        // Passo fisso tra due cifre.
        private const val SPAZIO_CIFRA = 30f
        // Bit dei flag del colpo: schivata e parata.
        private const val FLAG_SCHIVATA = 0x4
        private const val FLAG_PARATA = 0x8
        // Cifre disegnabili insieme; oltre, si ricicla quella con meno vita residua.
        private const val CIFRE_VIVE = 64
        private val CAMPIONATORE = TextureSampler(
            TextureSampler.MinFilter.LINEAR, TextureSampler.MagFilter.LINEAR,
            TextureSampler.WrapMode.CLAMP_TO_EDGE)

        // Effetti da caricare dagli asset fx/.
        private val FX = listOf("damage", "damage_1", "target", "miss", "target_miss")

        /**
         * Any exception during loading or building is logged and turns into null, so the caller
         * must cope with having no damage numbers.
         */
        fun crea(ctx: Context, engine: Engine, scene: Scene): NumeriDanno? {
            return try {
                val gson = Gson()
                val specifiche = LinkedHashMap<String, EmitterSpec>()
                for (fx in FX) {
                    val json = ctx.assets.open("fx/fx_$fx.json").use {
                        String(it.readBytes(), Charsets.UTF_8)
                    }
                    gson.fromJson(json, FxSpec::class.java).emitters.firstOrNull()
                        ?.let { specifiche[fx] = it }
                }
                // A missing emitter list in any file leaves a gap, which stops creation before any
                // GPU object is made.
                if (specifiche.size != FX.size) error("fx del danno incompleti")

                val risorse = ArrayList<Any>()
                // Per ciascuna serie: dieci cifre e la scritta del mancato.
                val texture = LinkedHashMap<String, Texture>()
                // This makes twenty-two textures: damage_0..9, damage_miss, target_0..9 and
                // target_miss, which are exactly the names mostra asks for.
                for (tex in listOf("damage", "target")) {
                    for (cifra in 0..9) {
                        val nome = "${tex}_$cifra"
                        caricaTexture(ctx, engine, "fx/fxtex_$nome.png").also { risorse += it }
                            .let { texture[nome] = it }
                    }
                    "${tex}_miss".let { nome ->
                        caricaTexture(ctx, engine, "fx/fxtex_$nome.png").also { risorse += it }
                            .let { texture[nome] = it }
                    }
                }

                val materiale = ctx.assets.open("materials/fx_tex.filamat").use {
                    val bytes = it.readBytes()
                    // Filament reads the payload from a direct buffer, and rewind puts the read
                    // position back at its start.
                    val buf = ByteBuffer.allocateDirect(bytes.size).apply { put(bytes); rewind() }
                    Material.Builder().payload(buf, bytes.size).build(engine)
                }

                val vb = run {
                    // Four vertices of five floats each, 20 bytes apiece. The lower vertices take
                    // v = 1 so that the image's top row is drawn at the top of the quad.
                    val buf = ByteBuffer.allocateDirect(4 * 20).order(ByteOrder.nativeOrder())
                    // pos.xyz, uv
                    for (f in floatArrayOf(
                        -.5f, -.5f, 0f, 0f, 1f,
                        .5f, -.5f, 0f, 1f, 1f,
                        .5f, .5f, 0f, 1f, 0f,
                        -.5f, .5f, 0f, 0f, 0f)) buf.putFloat(f)
                    buf.rewind()
                    // Stride 20 with position at offset 0 and UV at offset 12, right after the
                    // three position floats.
                    VertexBuffer.Builder().bufferCount(1).vertexCount(4)
                        .attribute(VertexBuffer.VertexAttribute.POSITION, 0,
                            VertexBuffer.AttributeType.FLOAT3, 0, 20)
                        .attribute(VertexBuffer.VertexAttribute.UV0, 0,
                            VertexBuffer.AttributeType.FLOAT2, 12, 20)
                        .build(engine)
                        .apply { setBufferAt(engine, 0, buf) }.also { risorse += it }
                }

                val ib = run {
                    IndexBuffer.Builder().indexCount(6)
                        .bufferType(IndexBuffer.Builder.IndexType.USHORT).build(engine)
                        .apply {
                            // Two triangles, 0-1-2 and 0-2-3, cover the square; both wind
                            // counterclockwise when seen from +z.
                            setBuffer(engine, ByteBuffer.allocateDirect(6 * 2).order(ByteOrder.nativeOrder())
                                .apply { for (i in shortArrayOf(0, 1, 2, 0, 2, 3)) putShort(i); rewind() })
                        }.also { risorse += it }
                }

                val em = EntityManager.get()
                val tm = engine.transformManager
                val cifre = Array(CIFRE_VIVE) { Cifra().also { c ->
                    c.materiale = materiale.createInstance().apply {
                        setParameter("color", 0f, 0f, 0f, 0f)
                        // A texture is set from the start so the instance has a value for "tex"
                        // before its first accendi. The zero colour keeps it transparent
                        // meanwhile.
                        setParameter("tex", texture["damage_0"]!!, CAMPIONATORE)
                    }
                    val ente = em.create()
                    RenderableManager.Builder(1)
                        // Box fisso: il culling e' comunque spento.
                        .boundingBox(Box(0f, 0f, 0f, .5f, .5f, .5f))
                        .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vb, ib)
                        .material(0, c.materiale)
                        .culling(false).castShadows(false).receiveShadows(false).priority(7)
                        .build(engine, ente)
                    // Trasformazione iniziale a scala zero: la cifra resta invisibile
                    // finche' non si accende.
                    if (!tm.hasComponent(ente)) tm.create(ente)
                    // Identity with a zero scale: only the w element is 1.
                    tm.setTransform(tm.getInstance(ente), FloatArray(16).also { it[15] = 1f })
                    scene.addEntity(ente)
                    c.entita = ente
                }}
                NumeriDanno(engine, scene, specifiche, texture, cifre, risorse + materiale)
            } catch (e: Exception) {
                Log.w("NumeriDanno", "niente numeri del danno", e)
                null
            }
        }

        /**
         * Throws when the asset cannot be decoded, and crea turns that into null.
         */
        private fun caricaTexture(ctx: Context, engine: Engine, asset: String): Texture {
            val opts = BitmapFactory.Options().apply {
                // Keeps straight alpha, and ARGB_8888 puts the bytes in RGBA order in memory,
                // which matches the RGBA/UBYTE upload below.
                inPremultiplied = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bmp = ctx.assets.open(asset).use { BitmapFactory.decodeStream(it, null, opts) }
                ?: error("texture illeggibile: $asset")
            // For ARGB_8888, byteCount is width × height × 4.
            val buf = ByteBuffer.allocateDirect(bmp.byteCount)
            bmp.copyPixelsToBuffer(buf); buf.rewind()
            // SRGB8_A8 makes sampling return linear colour, the same space as the colour disegna
            // converts with gamma 2.2.
            return Texture.Builder().width(bmp.width).height(bmp.height).levels(1)
                .sampler(Texture.Sampler.SAMPLER_2D)
                .format(Texture.InternalFormat.SRGB8_A8)
                .build(engine).apply {
                    setImage(engine, 0,
                        Texture.PixelBufferDescriptor(buf, Texture.Format.RGBA,
                            Texture.Type.UBYTE))
                }.also { bmp.recycle() }
        }
    }
}
