package com.bravonor.app.game3d

import android.content.Context
import android.view.Choreographer
import android.view.Surface
import android.view.SurfaceView
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.UiHelper
import com.google.android.filament.utils.Utils
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * La scena 3D su Filament: motore, vista, telecamera, cielo, luci e nebbia.
 * La telecamera guarda il CENTRO (più [ALTEZZA_SGUARDO]) da una distanza proporzionale
 * all'AMPIEZZA, con azimut e inclinazione decisi da chi la usa.
 */
class ScenaGioco(
    private val ctx: Context,
    private val surfaceView: SurfaceView,
) {
    companion object {
        /** Campo visivo verticale, gradi. */
        const val CAMPO_VISIVO = 30f
        /** Distanza della camera dal centro = ampiezza × questo fattore. */
        const val DISTANZA_PER_AMPIEZZA = 1.331f
        /** Il punto guardato si alza di questo sul terreno (la quota della vista). */
        const val ALTEZZA_SGUARDO = 85f
        /** Sole, luce di riempimento e luce d'ambiente (lux). */
        const val SOLE = 130_000f
        const val RIEMPIMENTO = 55_000f
        const val AMBIENTE = 30_000f
        /** Direzione della luce del sole, verso il suolo. */
        const val LUCE_X = 0.433f
        const val LUCE_Y = -0.866f
        const val LUCE_Z = 0.25f
        /** Distanza massima a cui si calcolano le ombre. */
        const val PORTATA_OMBRE = 2_550f
        /** Inclinazione di partenza della camera sull'orizzonte, gradi. */
        const val INCLINAZIONE_INIZIALE = 55.7f
        const val INCLINAZIONE_MINIMA = 5f
        const val INCLINAZIONE_MASSIMA = 85f

        private var filamentPronto = false

        /** Inizializza Filament una volta sola e crea il motore. */
        private fun creaMotore(): Engine {
            // Utils.init runs once per process; each instance still gets its own Engine.
            if (!filamentPronto) {
                Utils.init()
                filamentPronto = true
            }
            return Engine.create()
        }
    }

    val engine: Engine = creaMotore()
    val scene: Scene = engine.createScene()
    private val renderer: Renderer = engine.createRenderer()
    private val view: View = engine.createView()
    private val cameraEntity = EntityManager.get().create()
    val camera: Camera = engine.createCamera(cameraEntity)

    private val uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK)
    private var swapChain: SwapChain? = null
    private val choreographer = Choreographer.getInstance()
    private var callback: Choreographer.FrameCallback? = null
    private var inizioNanos = 0L
    private var ultimoNanos = 0L

    // ─── stato della telecamera ──────────────────────────────────────────────
    var centroX = 0f; var centroY = 0f; var centroAltezza = 0f
    var ampiezza = 1_200f
    /** Chiamato a ogni fotogramma con Δt, prima di piazzare la camera. */
    var perFotogramma: ((dt: Float) -> Unit)? = null
    /** Chiamato a ogni fotogramma dopo aver piazzato la camera, prima di disegnare. */
    var dopoLaCamera: (() -> Unit)? = null
    var azimut = 0f
    var inclinazione = INCLINAZIONE_INIZIALE
    private var larghezza = 1
    private var altezza = 1

    /** Le nuvole del cielo. */
    private var nuvole: Nuvole? = null
    private var terreno: Terreno? = null
    private var acqua: Acqua? = null
    private var soleEntity = 0

    init {
        view.scene = scene
        view.camera = camera
        // Physical exposure (f/16, 1/125 s, ISO 100). The light intensities in lux above are
        // balanced against it, so changing one means retuning the other.
        camera.setExposure(16f, 1f / 125f, 100f)

        scene.skybox = Cielo.crea(engine)
        nuvole = Nuvole.crea(ctx, engine, scene)
        luci()
        nebbia()

        uiHelper.renderCallback = object : UiHelper.RendererCallback {
            override fun onNativeWindowChanged(surface: Surface) {
                // Only one swap chain is alive at a time; the old one is released before replacing
                // it.
                swapChain?.let { engine.destroySwapChain(it) }
                swapChain = engine.createSwapChain(surface)
            }

            override fun onDetachedFromSurface() {
                swapChain?.let {
                    engine.destroySwapChain(it)
                    // Waits until the engine has actually released the surface before the window
                    // goes away.
                    engine.flushAndWait()
                    swapChain = null
                }
            }

            override fun onResized(width: Int, height: Int) {
                view.viewport = Viewport(0, 0, width, height)
                aggiornaProiezione(width, height)
            }
        }
        // Until onResized arrives, 1×1 keeps the screen projections finite. It is set before
        // attachTo, which reports at once the size of a surface that already exists.
        larghezza = 1; altezza = 1
        uiHelper.attachTo(surfaceView)
    }

    private fun luci() {
        soleEntity = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(1.0f, 0.97f, 0.9f)
            .intensity(SOLE)
            .direction(LUCE_X, LUCE_Y, LUCE_Z)
            .castShadows(true)
            .apply {
                val so = LightManager.ShadowOptions()
                so.mapSize = 2048
                so.shadowCascades = 1
                so.shadowFar = PORTATA_OMBRE
                so.constantBias = 0.05f
                so.normalBias = 3.0f
                shadowOptions(so)
            }
            .build(engine, soleEntity)
        scene.addEntity(soleEntity)

        val riempimento = EntityManager.get().create()
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(0.75f, 0.8f, 1.0f)
            .intensity(RIEMPIMENTO)
            .direction(-0.4f, -0.3f, 0.8f)
            .castShadows(false)
            .build(engine, riempimento)
        scene.addEntity(riempimento)

        // Luce d'ambiente uniforme (una sola banda di armoniche).
        scene.indirectLight = IndirectLight.Builder()
            .irradiance(1, floatArrayOf(1.0f, 0.98f, 0.94f))
            .intensity(AMBIENTE)
            .build(engine)
    }

    /** Nebbia di distanza, del colore del cielo. */
    private fun nebbia() {
        view.fogOptions = View.FogOptions().apply {
            // Fog starts at 20 000 and stops growing beyond 80 000. heightFalloff 0 keeps it
            // uniform with height.
            enabled = true; distance = 20_000f; density = 0.00004f
            maximumOpacity = 0.8f; cutOffDistance = 80_000f
            color = floatArrayOf(0.4283f, 0.5029f, 0.6724f)
            heightFalloff = 0f
        }
    }

    /** Accende o spegne la nebbia. */
    fun mostraNebbia(sì: Boolean) { view.fogOptions = view.fogOptions.apply { enabled = sì } }

    /** Ombre sì/no: accende o spegne le ombre del sole. */
    fun mostraOmbre(sì: Boolean) {
        val lm = engine.lightManager
        val luce = lm.getInstance(soleEntity)
        // getInstance returns 0 when the entity has no light component, and then nothing is
        // changed.
        if (luce != 0) lm.setShadowCaster(luce, sì)
    }

    /** Sostituisce il terreno della partita (liberando il precedente) e ne crea l'acqua. */
    fun mostraTerreno(t: Terreno, mappa: String) {
        // The old terrain leaves the scene first. The water is rebuilt after it because it depends
        // on the new heightmap.
        terreno?.distruggi(engine, scene)
        terreno = t
        t.aggiungiA(engine, scene)
        acqua?.distruggi(scene)
        acqua = Acqua.crea(ctx, engine, scene, mappa, t.altezze)
    }

    /** L'heightmap della partita (null se non c'è un terreno). */
    val altezze: Altezze? get() = terreno?.altezze

    /** Sonda il terreno nel punto (x, y), se c'è un terreno. */
    fun sonda(x: Float, y: Float) = terreno?.sonda(x, y)

    /**
     * Proietta il punto dello schermo ([px], [py]) sul piano orizzontale alla quota del
     * centro; null se il raggio non scende verso quel piano.
     */
    fun puntoNelMondo(px: Float, py: Float): FloatArray? {
        if (larghezza <= 0 || altezza <= 0) return null
        val e = posizioneOcchio()
        var dx = centroX - e[0]
        var dy = centroAltezza + ALTEZZA_SGUARDO - e[1]
        var dz = centroY - e[2]
        val n0 = sqrt(dx * dx + dy * dy + dz * dz)
        if (n0 < 1e-4f) return null
        dx /= n0; dy /= n0; dz /= n0
        // Assi della telecamera (il lookAt): avanti, destra, su.
        val ax = -dz
        val an = sqrt(ax * ax + dx * dx)
        if (an < 1e-4f) return null
        val rx = ax / an
        val ry = 0f
        val rz = dx / an
        // Up = right × forward, already unit length since right and forward are orthogonal unit
        // vectors.
        val ux = ry * dz - rz * dy
        val uy = rz * dx - rx * dz
        val uz = rx * dy - ry * dx
        // [px,py] → direzione nel mondo, col campo visivo verticale.
        val metaV = tan(Math.toRadians(CAMPO_VISIVO * 0.5)).toFloat()
        // tan(15°) ≈ 0.268 per half-height, scaled by the aspect for x. Example: px = larghezza/2
        // gives nx = 0, the screen centre.
        val nx = ((2f * px / larghezza) - 1f) * (metaV * larghezza / altezza)
        val ny = (1f - (2f * py / altezza)) * metaV
        val dnx = dx + rx * nx + ux * ny
        val dny = dy + ry * nx + uy * ny
        val dnz = dz + rz * nx + uz * ny
        // A ray that is level or rising never reaches the ground plane, and t would be infinite or
        // negative.
        if (dny >= -1e-5f) return null // guarda su/piatto: non incrocia mai il suolo
        // The plane is centroAltezza, not the raised look point. The direction is not normalised,
        // so t is only a ray parameter, not a distance.
        val t = (centroAltezza - e[1]) / dny
        return floatArrayOf(e[0] + dnx * t, e[2] + dnz * t)
    }

    /**
     * Proietta un punto del mondo ([x], [quota], [y]) sullo schermo in px (origine
     * alto-sinistra), con le matrici di vista e proiezione della camera.
     * null se è dietro la telecamera.
     */
    fun puntoSuSchermo(x: Float, quota: Float, y: Float): FloatArray? {
        val vista = FloatArray(16)
        val proie = DoubleArray(16)
        // Indices follow column-major order, so vista[12..14] hold the translation.
        camera.getViewMatrix(vista)        // column-major (m[col*4+row])
        camera.getProjectionMatrix(proie)  // column-major
        // od  = vista · [x, quota, y, 1]
        val odX = vista[0]*x + vista[4]*quota + vista[8]*y  + vista[12]
        val odY = vista[1]*x + vista[5]*quota + vista[9]*y  + vista[13]
        val odZ = vista[2]*x + vista[6]*quota + vista[10]*y + vista[14]
        // clip = proie · od  (solo le righe x, y e w)
        val ox = proie[0].toFloat() * odX + proie[4].toFloat() * odY + proie[8].toFloat()  * odZ + proie[12].toFloat()
        val oy = proie[1].toFloat() * odX + proie[5].toFloat() * odY + proie[9].toFloat()  * odZ + proie[13].toFloat()
        val ow = proie[3].toFloat() * odX + proie[7].toFloat() * odY + proie[11].toFloat() * odZ + proie[15].toFloat()
        // For a perspective projection w is the depth in front of the eye. Values near or below
        // zero would invert or blow up the division.
        if (ow <= 1e-4f) return null // dietro o sul piano della camera
        val ndcX = ox / ow
        val ndcY = oy / ow
        // NDC [-1,1] (Y su) → px dello schermo (Y verso il basso, da alto-sinistra)
        return floatArrayOf(((ndcX + 1f) * 0.5f) * larghezza, ((1f - ndcY) * 0.5f) * altezza)
    }

    private fun posizioneOcchio(): FloatArray {
        // Example: ampiezza 1200 gives dist ≈ 1597. At inclination 55.7° the eye sits ≈ 1319 above
        // the look point and ≈ 900 away horizontally. Azimuth 0 places it towards +centroY.
        val dist = ampiezza * DISTANZA_PER_AMPIEZZA
        val az = Math.toRadians(azimut.toDouble())
        val incl = Math.toRadians(inclinazione.toDouble())
        val orizz = dist * cos(incl)
        // Game coordinates (x, y) map to world X and Z, and altitude maps to world Y.
        return floatArrayOf(
            centroX + (orizz * sin(az)).toFloat(),
            centroAltezza + ALTEZZA_SGUARDO + (dist * sin(incl)).toFloat(),
            centroY + (orizz * cos(az)).toFloat(),
        )
    }

    private fun aggiornaProiezione(w: Int, h: Int) {
        // Clamped to 1 so the aspect ratio and the pixel conversions never divide by zero.
        larghezza = max(1, w)
        altezza = max(1, h)
        camera.setProjection(
            CAMPO_VISIVO.toDouble(),
            larghezza.toDouble() / altezza,
            10.0, 400_000.0,
            Camera.Fov.VERTICAL,
        )
    }

    private fun piazzaCamera(dt: Float) {
        val e = posizioneOcchio()
        nuvole?.aggiorna(engine, dt, e[0], e[1], e[2])
        // Il mare si anima col tempo assoluto, non con Δt.
        acqua?.aggiorna(System.currentTimeMillis())
        camera.lookAt(
            e[0].toDouble(), e[1].toDouble(), e[2].toDouble(),
            centroX.toDouble(), (centroAltezza + ALTEZZA_SGUARDO).toDouble(), centroY.toDouble(),
            0.0, 1.0, 0.0, // su = +Y
        )
    }

    /** Inizia a disegnare ai fotogrammi. Richiamabile dopo [ferma]. */
    fun avvia() {
        if (callback != null) return
        inizioNanos = System.nanoTime()
        ultimoNanos = inizioNanos
        callback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Si riprenota subito per il fotogramma successivo, se ferma() non l'ha tolto
                // nello stesso fotogramma, dopo che il Choreographer l'aveva già preso.
                if (callback !== this) return
                choreographer.postFrameCallback(this)
                // When not ready, the frame is skipped without touching ultimoNanos, so the next
                // dt spans the gap and gets clamped.
                if (!uiHelper.isReadyToRender) return
                // Δt in secondi, limitato a 0.25s dopo le pause.
                val dt = ((frameTimeNanos - ultimoNanos) / 1e9).toFloat().coerceIn(0f, 0.25f)
                ultimoNanos = frameTimeNanos
                perFotogramma?.invoke(dt)
                piazzaCamera(dt)
                dopoLaCamera?.invoke()
                // Without a swap chain, the callbacks and camera still update but nothing is
                // drawn.
                val sc = swapChain ?: return
                // When beginFrame returns false the frame is dropped, and endFrame must not be
                // called.
                if (renderer.beginFrame(sc, frameTimeNanos)) {
                    renderer.render(view)
                    renderer.endFrame()
                }
            }
        }
        choreographer.postFrameCallback(callback!!)
    }

    /** Ferma i fotogrammi. Il renderer resta vivo. */
    fun ferma() {
        callback?.let { choreographer.removeFrameCallback(it) }
        callback = null
    }

    /** Libera terreno, nuvole e acqua, poi renderer, view, scena, camera e in fondo l'engine. */
    fun distruggi() {
        // Frames stop first so doFrame cannot render with destroyed objects. The engine goes last
        // because it owns everything above.
        ferma()
        uiHelper.detach()
        terreno?.distruggi(engine, scene)
        terreno = null
        nuvole?.distruggi(engine, scene)
        nuvole = null
        acqua?.distruggi(scene)
        acqua = null
        engine.destroyRenderer(renderer)
        engine.destroyView(view)
        engine.destroyScene(scene)
        // The camera component is removed before its entity is destroyed.
        engine.destroyCameraComponent(cameraEntity)
        EntityManager.get().destroy(cameraEntity)
        engine.destroy()
    }
}
