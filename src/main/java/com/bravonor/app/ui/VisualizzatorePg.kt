/*
 * Shows a rigged 3D character in Compose using Filament. A coroutine loads a ModelloPg for the
 * current render3d and classe, and an empty Box holds the space until it arrives. Each loaded
 * model then rebuilds a ModelViewer inside a TextureView. The viewer loads the body, can scale it,
 * attaches a weapon to a named bone, applies specular variants and refine effects, and sets
 * lights. A Choreographer callback that reposts itself then animates and renders every frame until
 * onRelease clears frameRef.
 */
package com.bravonor.app.ui

import android.view.Choreographer
import android.view.MotionEvent
import android.view.TextureView
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.filament.ColorGrading
import com.google.android.filament.EntityManager
import com.google.android.filament.IndirectLight
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.Skybox
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.Animator
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.ModelViewer
import com.google.android.filament.utils.Utils
import com.bravonor.app.api.Aspetto
import com.bravonor.app.api.Render3d
import com.bravonor.app.game3d.EffettoRefine
import com.bravonor.app.game3d.ModelloPg
import com.bravonor.app.game3d.applicaSpecularArma
import com.bravonor.app.game3d.applicaSpecularArmatura
import com.bravonor.app.game3d.bufferDiretto
import com.bravonor.app.game3d.caricaModelloPg
import com.bravonor.app.game3d.nomeFxArma
import com.bravonor.app.game3d.nomeFxArmatura

/**
 * Process-wide flag, so Utils.init() runs only in the first factory call and later viewers skip
 * it.
 */
private var filamentPronto = false

/**
 * aspetto and scala are read only inside the AndroidView factory, so changing them alone does not
 * rebuild a viewer that already exists; only a new pg does.
 */
@Composable
fun VisualizzatorePg(
    render3d: Render3d?,
    classe: String,
    aspetto: Aspetto? = null,   // raffinazione/varianti specular; null = base assoluta
    modifier: Modifier = Modifier,
    scala: Float = 1f,          // scala del corpo dopo la normalizzazione (1 = nessuna scala)
    onModelloCambiato: (ripiego: String?) -> Unit = {},
) {
    val context = LocalContext.current

    // The state is recreated as null whenever render3d or classe change, so the empty Box shows
    // again while the new model loads.
    val modelloState = remember(render3d, classe) { mutableStateOf<ModelloPg?>(null) }
    // Restarts on the same keys as the state above; the caller hears about the fallback before the
    // model is published.
    LaunchedEffect(render3d, classe) {
        val pg = caricaModelloPg(context, render3d, classe)
        onModelloCambiato(pg.ripiego)   // informa il chiamante del ripiego usato (null: modello scaricato)
        modelloState.value = pg
    }
    val pg = modelloState.value

    // The Box keeps the caller's modifier, so the layout space is reserved during loading.
    if (pg == null) {
        // durante il caricamento: spazio vuoto
        Box(modifier, contentAlignment = Alignment.TopStart) { }
        return
    }

    // rimonta il viewer per ogni modello caricato
    key(pg) {
        // Remembered inside key(pg), so each model gets its own frameRef and callback.
        val choreographer = remember { Choreographer.getInstance() }
        // Holds the one callback allowed to keep running; doFrame compares itself against this
        // value.
        val frameRef = remember { mutableStateOf<Choreographer.FrameCallback?>(null) }

        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                if (!filamentPronto) { Utils.init(); filamentPronto = true }

                val textureView = TextureView(ctx)
                val viewer = ModelViewer(textureView)
                viewer.cameraFocalLength = 55f
                // gesti passati al viewer; durante il tocco i genitori non intercettano
                textureView.setOnTouchListener { v, event ->
                    when (event.actionMasked) {
                        // Blocks parent interception from the first finger, so a scrolling parent
                        // cannot take over an orbit gesture.
                        MotionEvent.ACTION_DOWN -> {
                            v.parent?.requestDisallowInterceptTouchEvent(true)
                            viewer.onTouchEvent(event)
                        }
                        // A second finger starts a pinch, so interception stays blocked for it
                        // too.
                        MotionEvent.ACTION_POINTER_DOWN -> {  // 2° dito
                            v.parent?.requestDisallowInterceptTouchEvent(true)
                            viewer.onTouchEvent(event)
                        }
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL -> {
                            // fine del tocco: i genitori possono di nuovo intercettare
                            v.parent?.requestDisallowInterceptTouchEvent(false)
                            viewer.onTouchEvent(event)
                        }
                        else -> viewer.onTouchEvent(event)
                    }
                    // Every event is consumed, so the view keeps getting the rest of the gesture
                    // stream.
                    true
                }

                viewer.loadModelGlb(bufferDiretto(pg.corpo))
                viewer.transformToUnitCube()

                // scala la trasformazione radice del corpo (esclusa la componente omogenea)
                if (scala != 1f) {
                    // Runs after transformToUnitCube, so the scale multiplies the normalized root
                    // transform.
                    viewer.asset?.let { rootAsset ->
                        val tcm = viewer.engine.transformManager
                        val inst = tcm.getInstance(rootAsset.root)
                        val m = FloatArray(16)
                        tcm.getTransform(inst, m)
                        // Scaling entries 0..14 scales the rotation columns and the translation
                        // together and leaves m[15] untouched. This is a uniform scale about the
                        // world origin: with scala 0.5, both the size and the root offset are
                        // halved.
                        for (i in 0..14) m[i] *= scala
                        tcm.setTransform(inst, m)
                    }
                }

                // carica l'arma e la aggancia all'osso indicato del corpo
                var assetArma: FilamentAsset? = null
                if (pg.arma != null && pg.ossoArma != null) {
                    // A result of 0 means the bone was not found; then no weapon is loaded at all.
                    val bersaglio = viewer.asset?.getFirstEntityByName(pg.ossoArma) ?: 0
                    if (bersaglio != 0) {
                        // A separate loader on the viewer's engine, so the weapon's entities can
                        // share the body's scene.
                        val loaderArma = AssetLoader(viewer.engine, UbershaderProvider(viewer.engine), EntityManager.get())
                        loaderArma.createAsset(bufferDiretto(pg.arma))?.let { assetArmaCaricato ->
                            assetArma = assetArmaCaricato
                            // Resources are loaded synchronously before the loader is destroyed;
                            // only after that is the source data released.
                            ResourceLoader(viewer.engine).apply {
                                loadResources(assetArmaCaricato)
                                destroy()
                            }
                            assetArmaCaricato.releaseSourceData()
                            viewer.scene.addEntities(assetArmaCaricato.entities)
                            val tcm = viewer.engine.transformManager
                            // Parenting the weapon root to the bone makes it follow that bone's
                            // animated transform.
                            tcm.setParent(tcm.getInstance(assetArmaCaricato.root), tcm.getInstance(bersaglio))
                        }
                    }
                }

                // ── raffinazione/varianti specular ──
                if (aspetto != null && pg.ossoArma != null) {
                    // Both variants need the raw GLB bytes, and they run only when the character
                    // has a weapon bone name.
                    viewer.asset?.let { applicaSpecularArmatura(ctx, viewer.engine, it, pg.corpo, aspetto.specularCorpo) }
                    assetArma?.let { aArma -> pg.arma?.let { applicaSpecularArma(ctx, viewer.engine, aArma, it, aspetto.specularArma) } }
                }

                // ── effetti di raffinazione ──
                val effetti = mutableListOf<EffettoRefine>()
                val rootAsset = viewer.asset
                if (rootAsset != null && aspetto != null && pg.ossoArma != null) {
                    // effetti montati sugli ossi: arma sull'osso dell'arma, armatura su Bip01;
                    // materiale condiviso da tutti gli effetti, null se non caricabile
                    val matFx = try {
                        // Any failure to read or build the material yields null, and then no
                        // refine effect is created.
                        ctx.assets.open("materials/fx_add.filamat").use { ins ->
                            ins.readBytes().let { bs -> Material.Builder().payload(bufferDiretto(bs), bs.size).build(viewer.engine) }
                        }
                    } catch (e: Exception) { null }
                    if (matFx != null) {
                        pg.arma?.let { arma ->
                            nomeFxArma(aspetto.raffinazioneArma, pg.anim)?.let { nome ->
                                val ancora = rootAsset.getFirstEntityByName(pg.ossoArma)
                                // crea may return null, for example for an anchor of 0; only
                                // created effects are kept for the frame loop.
                                EffettoRefine.crea(ctx, viewer.engine, viewer.scene, matFx, nome, ancora)
                                    ?.let { effetti += it }
                            }
                        }
                        nomeFxArmatura(aspetto.raffinazioneCorpo)?.let { nome ->
                            val ancora = rootAsset.getFirstEntityByName("Bip01")
                            EffettoRefine.crea(ctx, viewer.engine, viewer.scene, matFx, nome, ancora)?.let { effetti += it }
                        }
                    }
                }

                // sfondo a tinta unita
                viewer.scene.skybox = Skybox.Builder()
                    .color(0.13f, 0.12f, 0.09f, 1.0f)
                    .build(viewer.engine)

                // tonemap LINEAR: nessuna curva applicata ai colori
                viewer.view.colorGrading = ColorGrading.Builder()
                    .toneMapping(ColorGrading.ToneMapping.LINEAR)
                    .build(viewer.engine)

                // luce ambiente; i riflessi si aggiungono solo se la texture è leggibile
                val iblBuilder = IndirectLight.Builder()
                    .irradiance(1, floatArrayOf(1f, 0.98f, 0.92f))
                    .intensity(22000f)
                try {
                    // If the reflection texture cannot be read or decoded, the light keeps only
                    // the flat irradiance set above.
                    val bs = ctx.assets.open("materials/spec_env_ibl.ktx").use { it.readBytes() }
                    iblBuilder.reflections(KTX1Loader.createTexture(viewer.engine, bufferDiretto(bs)))
                } catch (e: Exception) {
                    // senza riflessi
                }
                viewer.scene.indirectLight = iblBuilder.build(viewer.engine)
                // luce principale calda
                run {
                    // Each light is a fresh entity that lives only in this viewer's scene.
                    val sun = EntityManager.get().create()
                    LightManager.Builder(LightManager.Type.DIRECTIONAL)
                        .color(1f, 0.96f, 0.88f)
                        .intensity(110000f)
                        .direction(0.35f, -1f, -0.7f)
                        .castShadows(false)
                        .build(viewer.engine, sun)
                    viewer.scene.addEntity(sun)
                }
                // luce fredda secondaria, più tenue della principale
                run {
                    // This light comes from the opposite side of the main one, to fill its
                    // shadowed faces.
                    val sunFreddo = EntityManager.get().create()
                    LightManager.Builder(LightManager.Type.DIRECTIONAL)
                        .color(0.70f, 0.75f, 1.0f)
                        .intensity(45000f)
                        .direction(-0.5f, -0.2f, 0.9f)
                        .castShadows(false)
                        .build(viewer.engine, sunFreddo)
                    viewer.scene.addEntity(sunFreddo)
                }

                // clip scelta (anim, poi "general", poi la prima) + frame callback
                var animIndex = 0
                viewer.animator?.let { an ->
                    val trovata = trovaAnimazione(an, pg.anim)
                    // Example: if pg.anim is "attack" and no clip has that name, the index of
                    // "general" is used; if that is missing too, -1 becomes 0, the first clip.
                    animIndex = if (trovata >= 0) trovata else maxOf(trovaAnimazione(an, "general"), 0)
                }
                val start = System.nanoTime()
                var ultimoTempoNs = start
                val callback = object : Choreographer.FrameCallback {
                    override fun doFrame(frameTimeNanos: Long) {
                        // Choreographer callbacks fire only once, so each frame reposts itself.
                        // onRelease clears frameRef, which stops the loop even when the release
                        // comes in this same frame, after the callback was already taken off.
                        if (frameRef.value !== this) return
                        // Reposting happens before the work, so the loop keeps running even when
                        // there is nothing to animate.
                        choreographer.postFrameCallback(this)
                        viewer.animator?.let { a ->
                            if (a.animationCount > 0) {
                                // Time counts from viewer creation, so the clip restarts from zero
                                // each time the viewer is rebuilt.
                                val t = (frameTimeNanos - start) / 1_000_000_000.0
                                val durata = a.getAnimationDuration(animIndex)
                                if (durata > 0f) {
                                    // The modulo loops the clip: with a 2 s clip at t = 5.3 s, the
                                    // pose at 1.3 s is applied.
                                    a.applyAnimation(animIndex, (t % durata).toFloat())
                                    // Updating the bone matrices moves the skinned mesh, and with
                                    // it the attached weapon and effects.
                                    a.updateBoneMatrices()
                                }
                            }
                        }
                        // aggiorna gli effetti di raffinazione
                        if (effetti.isNotEmpty()) {
                            // The frame delta is clamped: a 500 ms stall gives dt = 0.1. The first
                            // frame measures from the nanoTime start, and a negative delta becomes
                            // 0.
                            val dt = ((frameTimeNanos - ultimoTempoNs) / 1_000_000_000.0).toFloat().coerceIn(0f, 0.1f)
                            for (ef in effetti) { ef.aggiorna(dt, viewer.camera) }
                        }
                        // Updated even when there are no effects, so dt always spans one frame.
                        ultimoTempoNs = frameTimeNanos
                        viewer.render(frameTimeNanos)
                    }
                }
                frameRef.value = callback
                choreographer.postFrameCallback(callback)
                textureView
            },
            onRelease = {
                frameRef.value?.let { choreographer.removeFrameCallback(it) }
                frameRef.value = null
            },
        )
    }
}

/**
 * Returns the index of the first clip whose name equals nome exactly, or -1 when nome is null or
 * no clip matches.
 */
private fun trovaAnimazione(animator: Animator, nome: String?): Int {
    if (nome == null) return -1
    for (i in 0 until animator.animationCount) {
        if (animator.getAnimationName(i) == nome) return i
    }
    return -1
}
