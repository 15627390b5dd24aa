package com.bravonor.app.game3d

import android.content.Context
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.Scene
import com.google.android.filament.gltfio.Animator
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.ResourceLoader
import com.bravonor.app.api.Aspetto
import java.nio.ByteBuffer
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Un attore 3D (GLB con scheletro): corpo, arma opzionale, animator.
 * I nomi delle animazioni usati qui devono coincidere con quelli dei GLB
 * (vedi [colpisci], [incassa], [cadi], [indiceDi]).
 */
class Attore(
    private val asset: FilamentAsset,
    private val animator: Animator?,
    private val armaAsset: FilamentAsset? = null,
    /** prefisso delle clip specifiche per l'arma ("posa_nome");
     *  null = solo le clip generiche. */
    private val posa: String? = null
) {
    /** fattore di scala calcolato da [altoQuanto]. */
    var scala: Float = 1f
        private set

    /** Posizione e rotazione in gradi. */
    var x = 0f
    var y = 0f
    var rotazione = 0f
    /** Altezza del modello da terra. */
    var altezza = 0f
    var inMovimento = false

    /** Indici delle animazioni dell'asset, per nome. */
    private val indici = HashMap<String, Int>().apply {
        animator?.let { a ->
            for (i in 0 until a.animationCount) put(a.getAnimationName(i), i)
        }
    }

    // ---------- controller animazione ----------
    private var ombreImpostate = false
    private var animCorrente = -1    // -1 = nessuna animazione ancora applicata
    private var unaVolta = -1        // reazione corrente (attack/damage/dead), -1 = nessuna
    private var restaGiu = false     // true per "dead": resta sull'ultimo frame
    private var riavvia = false      // ri-trigger della stessa reazione: riparte
    private var animPrec = -1
    private var fusione = 1f         // 0..1 blend verso l'animazione corrente
    private var tempoAnim = 0f
    private var tempoPrec = 0f
    /** Fine della scossa visiva del modello (ms), 0 = nessuna. */
    private var scossaFinoA = 0L
    /** Effetti di raffinazione attivi. */
    private val effetti = ArrayList<EffettoRefine>()

    /** Reazione d'attacco (una volta). */
    fun colpisci() = scatta("attack", false, false)
    fun incassa(sonoIo: Boolean) {
        scuoti()   // il colpito si scuote sempre
        // gli altri in movimento non interrompono la locomozione con la clip damage
        if (inMovimento && !sonoIo) return
        scatta("damage", false, true)
    }
    fun scuoti() { scossaFinoA = System.currentTimeMillis() + DURATA_SCOSSA }
    fun cadi() = scatta("dead", true, false)

    private fun scatta(nome: String, restaGiu: Boolean, daCapo: Boolean) {
        if (unaVolta >= 0 && this.restaGiu) return   // morto: niente più reazioni
        val i = indiceDi(nome)
        if (i < 0) return
        // Repeating the running reaction restarts it only for "damage" (daCapo); a repeated
        // "attack" is ignored until it ends.
        if (i == unaVolta) {
            // stessa reazione già in corso
            if (daCapo) riavvia = true
            return
        }
        unaVolta = i
        this.restaGiu = restaGiu
    }

    /** Indice della clip per [nome]. Con [posa] impostata prova prima
     *  "posa_nome" (o "posa" per "fermo"), poi la clip generica
     *  ("general" per "fermo"). */
    private fun indiceDi(nome: String): Int {
        val fermo = nome == "fermo"
        val p = posa
        // With posa "sword", "run" tries "sword_run" then "run"; "fermo" tries "sword" then
        // "general".
        if (p != null) indici[if (fermo) p else "${p}_$nome"]?.let { return it }
        return indici[if (fermo) "general" else nome] ?: -1
    }

    /** Scala il modello perché la sua altezza (dal bounding box) valga
     *  [altezzaMondo]. */
    fun altoQuanto(altezzaMondo: Float): Attore {
        val h = asset.boundingBox.halfExtent[1] * 2f
        // A flat or empty bounding box keeps scale 1. For example, halfExtent.y 0.9 gives h 1.8,
        // and altezzaMondo 1.8 gives scala 1.
        scala = if (h > 0.0001f) altezzaMondo / h else 1f
        return this
    }

    fun aggiungiA(scene: Scene) {
        scene.addEntities(asset.entities)
        armaAsset?.let { scene.addEntities(it.entities) }
    }

    fun rimuoviDa(scene: Scene) {
        scene.removeEntities(asset.entities)
        armaAsset?.let { scene.removeEntities(it.entities) }
    }

    private fun impostaOmbre(engine: Engine) {
        val rm = engine.renderableManager
        fun imposta(entities: IntArray) {
            for (e in entities) {
                val ri = rm.getInstance(e)
                // Entities without a renderable component (bones, empty nodes) have instance 0 and
                // are skipped.
                if (ri == 0) continue
                rm.setCastShadows(ri, true)
                rm.setReceiveShadows(ri, false)
            }
        }
        imposta(asset.entities)
        armaAsset?.let { imposta(it.entities) }
    }

    /**
     * Aggiorna animazione + transform (chiamare ogni frame).
     * Locomozione in loop ("run" in movimento, "fermo" da fermo) con
     * fusione morbida; sopra, le reazioni a una volta (attack/damage/dead),
     * che a clip finita tornano alla locomozione, tranne "dead".
     */
    fun aggiorna(engine: Engine, dt: Float, camera: Camera? = null) {
        // Shadows need the engine, so they are set once, on the first update.
        if (!ombreImpostate) {
            ombreImpostate = true
            impostaOmbre(engine)
        }
        animator?.let { an ->
            if (an.animationCount > 0) {
                // 1) cosa va in riproduzione
                var next = if (unaVolta >= 0) unaVolta
                else if (inMovimento) indiceDi("run") else indiceDi("fermo")
                // When no clip matches the name, clip 0 is played so the model is never left
                // unposed.
                if (next < 0) next = 0
                // A restart keeps the same clip index, so no cross-fade starts; the clip simply
                // jumps back to time 0.
                if (riavvia) { riavvia = false; tempoAnim = 0f }
                if (next != animCorrente) {
                    animPrec = animCorrente
                    // The previous clip's time is frozen at the switch and never advanced, so the
                    // cross-fade blends from a still pose.
                    tempoPrec = tempoAnim
                    // Fading from 0 toward 1 takes DURATA_FUSIONE: at dt 0.016 s, 0.15 s is about
                    // 10 frames.
                    fusione = if (animCorrente < 0) 1f else 0f  // nessuna fusione al primo avvio
                    animCorrente = next
                    tempoAnim = 0f
                }
                tempoAnim += dt
                if (fusione < 1f) fusione = (fusione + dt / DURATA_FUSIONE).coerceAtMost(1f)

                // 2) applica la clip corrente e la fusione con la precedente
                val dur = an.getAnimationDuration(next)
                if (dur > 0f) {
                    val t = if (unaVolta >= 0) {
                        if (tempoAnim < dur) tempoAnim else { if (!restaGiu) unaVolta = -1; dur - 1e-3f }
                    } else tempoAnim % dur
                    an.applyAnimation(next, t)
                    if (fusione < 1f && animPrec >= 0) {
                        val durPrec = an.getAnimationDuration(animPrec)
                        if (durPrec > 0f) an.applyCrossFade(animPrec, tempoPrec % durPrec, fusione)
                    }
                    // Bone matrices must be updated after both the clip and the cross-fade are
                    // applied, or the skin shows a stale pose.
                    an.updateBoneMatrices()
                }
            }
        }

        // rotazione attorno a Y, scala uniforme, traslazione (x, altezza, y)
        val rad = Math.toRadians(rotazione.toDouble())
        val c = cos(rad).toFloat(); val s = sin(rad).toFloat()
        // Column-major: the first three columns are the Y rotation times the uniform scale, and
        // the last column is the translation (x, altezza, y). That is why the shake touches
        // m[12..14].
        val m = floatArrayOf(
            c * scala, 0f, s * scala, 0f,
            0f,        scala, 0f, 0f,
            -s * scala, 0f,  c * scala, 0f,
            x, altezza, y, 1f
        )
        // scossa: sobbalzo casuale finché dura; la posizione dell'attore non si tocca
        if (scossaFinoA != 0L) {
            if (System.currentTimeMillis() < scossaFinoA) {
                // Each axis gets a whole number from -9 to 9 (nextInt(10) with a random sign),
                // added only to this frame's matrix.
                m[12] += sobbalzo(); m[13] += sobbalzo(); m[14] += sobbalzo()
            } else scossaFinoA = 0L
        }
        engine.transformManager.setTransform(engine.transformManager.getInstance(asset.root), m)

        if (camera != null && effetti.isNotEmpty()) {
            // Effects get dt clamped to 0..0.1 s, so a long stall or a negative dt cannot make
            // them jump.
            val dtC = dt.coerceIn(0f, 0.1f)
            for (e in effetti) e.aggiorna(dtC, camera)
        }
    }

    // ---------- effetti di raffinazione (refine) posati su ossa ----------

    /** Effetti di raffinazione su arma e bacino. */
    private fun accendiRefine(
        ctx: Context,
        engine: Engine,
        scene: Scene,
        corpo: FilamentAsset,
        mp: ModelloPg,
        aspetto: Aspetto
    ) {
        val material = materialeFx(ctx, engine) ?: return
        // senza arma o osso dell'arma niente effetto sull'arma
        if (mp.arma != null && mp.ossoArma != null) {
            val fxArma = nomeFxArma(aspetto.raffinazioneArma, mp.anim)
            if (fxArma != null) {
                val ossoArma = corpo.getFirstEntityByName(mp.ossoArma)
                EffettoRefine.crea(ctx, engine, scene, material, fxArma, ossoArma)
                    ?.let { effetti.add(it) }
            }
        }
        // effetto dell'armatura sull'osso del bacino
        val fxBacino = nomeFxArmatura(aspetto.raffinazioneCorpo)
        if (fxBacino != null) {
            EffettoRefine.crea(ctx, engine, scene, material, fxBacino, corpo.getFirstEntityByName("Bip01"))
                ?.let { effetti.add(it) }
        }
    }

    fun distruggi(engine: Engine, scene: Scene, loader: AssetLoader) {
        // Effects are destroyed, then entities are removed from the scene, before the assets that
        // own them are destroyed.
        for (e in effetti) e.distruggi()
        effetti.clear()
        rimuoviDa(scene)
        armaAsset?.let { loader.destroyAsset(it) }
        loader.destroyAsset(asset)
    }

    companion object {
        /** Secondi impiegati a fondere verso la nuova animazione. */
        private const val DURATA_FUSIONE = 0.15f
        // scossa di colpito: durata in ms e ampiezza massima del sobbalzo
        private const val DURATA_SCOSSA = 100L
        private const val AMPIEZZA_SCOSSA = 10

        private fun sobbalzo() = Random.nextInt(AMPIEZZA_SCOSSA)
            .toFloat().let { if (!Random.nextBoolean()) -it else it }

        /** GLB del corpo per razza. */
        fun glbDiRazza(race: Int): String = when (race % 4) {
            // A negative race gives a negative remainder and falls to warrior; 5 gives ninja.
            1 -> "ninja.glb"; 2 -> "sura.glb"; 3 -> "shaman.glb"; else -> "warrior.glb"
        }

        fun crea(ctx: Context, engine: Engine, loader: AssetLoader, nomeGlb: String): Attore? {
            // Any read or load failure yields null instead of an exception.
            return try {
                val bytes = ctx.assets.open(nomeGlb).use { it.readBytes() }
                crea(engine, loader, bytes)
            } catch (e: Exception) {
                null
            }
        }

        fun crea(engine: Engine, loader: AssetLoader, bytes: ByteArray): Attore? {
            return try {
                val asset = carica(engine, loader, bytes) ?: return null
                Attore(asset, asset.instance.animator)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Personaggio vestito: corpo più arma attaccata via transform
         * gerarchica all'osso dell'arma (se manca: niente arma).
         * Le animazioni vengono dal corpo.
         */
        fun creaVestito(
            ctx: Context,
            engine: Engine,
            loader: AssetLoader,
            mp: ModelloPg,
            aspetto: Aspetto?,
            scene: Scene? = null
        ): Attore? {
            return try {
                val corpo = carica(engine, loader, mp.corpo) ?: return null
                // getFirstEntityByName returns 0 when the bone is missing, so 0 is treated as no
                // bone, and then no weapon is loaded.
                val ossoArma = mp.ossoArma?.let { corpo.getFirstEntityByName(it) }?.takeIf { it != 0 }
                val armaAsset = if (mp.arma != null && ossoArma != null) {
                    carica(engine, loader, mp.arma)?.also { arma ->
                        val tm = engine.transformManager
                        // nessun offset: l'arma si aggancia direttamente all'osso
                        tm.setParent(tm.getInstance(arma.root), tm.getInstance(ossoArma))
                    }
                } else null
                if (aspetto != null) {
                    // specular dall'aspetto
                    applicaSpecularArmatura(ctx, engine, corpo, mp.corpo, aspetto.specularCorpo)
                    if (armaAsset != null && mp.arma != null) {
                        applicaSpecularArma(ctx, engine, armaAsset, mp.arma, aspetto.specularArma)
                    }
                }
                // Only the body's animator is used; the weapon follows the bone through its parent
                // transform.
                Attore(corpo, corpo.instance.animator, armaAsset, mp.anim).also { a ->
                    if (aspetto != null && scene != null)
                        a.accendiRefine(ctx, engine, scene, corpo, mp, aspetto)
                }
            } catch (e: Exception) {
                null
            }
        }

        /** Mostro con GLB tutto-incluso. */
        fun creaMostro(engine: Engine, loader: AssetLoader, mm: ModelloMob): Attore? = try {
            carica(engine, loader, mm.bytes)?.let { Attore(it, it.instance.animator) }
        } catch (e: Exception) {
            null
        }

        // materiale fx_add condiviso per engine
        private val fxPerEngine = mutableMapOf<Engine, Material?>()

        private fun materialeFx(ctx: Context, engine: Engine): Material? =
            fxPerEngine.getOrPut(engine) {
                try {
                    val bytes = ctx.assets.open("materials/fx_add.filamat").use { it.readBytes() }
                    Material.Builder().payload(bufferDiretto(bytes), bytes.size).build(engine)
                } catch (_: Exception) {
                    null
                }
            }

        /** Crea l'asset da un GLB in memoria e ne carica le risorse. */
        private fun carica(engine: Engine, loader: AssetLoader, bytes: ByteArray): FilamentAsset? {
            // Filament reads from a direct buffer; rewind puts the position back at 0 after put.
            val buffer = ByteBuffer.allocateDirect(bytes.size)
            buffer.put(bytes); buffer.rewind()
            val asset = loader.createAsset(buffer) ?: return null
            val resources = ResourceLoader(engine)
            resources.loadResources(asset)
            // loadResources finishes synchronously, so the loader can be destroyed and the GLB
            // source data released.
            resources.destroy()
            asset.releaseSourceData()
            return asset
        }
    }
}
