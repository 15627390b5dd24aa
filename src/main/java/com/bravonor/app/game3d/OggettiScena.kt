package com.bravonor.app.game3d

import android.content.Context
import android.util.Log
import com.google.android.filament.Engine
import com.google.android.filament.Scene
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.FilamentInstance
import com.google.android.filament.gltfio.ResourceLoader
import java.nio.ByteBuffer
import kotlin.math.cos
import kotlin.math.sin

/**
 * Gli oggetti posati nella mappa, caricati un modello per volta: ogni modello
 * è un asset con un'istanza per ogni suo piazzamento.
 */
class OggettiScena(
    private val ctx: Context, private val engine: Engine, private val scene: Scene, private val loader: AssetLoader, private val dati: DatiOggetti,
) {
    /** Indice in dati.modelli del prossimo modello ancora da caricare. */
    private var prossimo = 0
    private val caricati = mutableListOf<FilamentAsset>()

    val finito: Boolean get() = prossimo >= dati.modelli.size

    /**
     * Carica ed aggiunge alla scena il modello successivo, saltando quelli
     * senza piazzamenti.
     */
    fun passo() {
        if (finito) return
        // The index moves forward before any early return. A model with no placements, or a
        // failing one, is therefore skipped for good, and finito still becomes true.
        val i = prossimo++
        val nome = dati.modelli.getOrNull(i) ?: return
        // Placements with fewer than 5 values are ignored, and it[0] selects the model index.
        val piazzati = dati.posati.filter { it.size >= 5 && it[0].toInt() == i }
        if (piazzati.isEmpty()) return

        val glb = try {
            ctx.assets.open("oggetti/$nome.glb").use { it.readBytes() }
        } catch (e: Exception) {
            return // asset mancante o illeggibile: nessun oggetto in più
        }
        // L'asset già creato, tolto dalla scena e liberato nel catch se un passo fallisce.
        var asset: FilamentAsset? = null
        try {
            val buffer = ByteBuffer.allocateDirect(glb.size)
            buffer.put(glb)
            buffer.rewind()
            // One instance slot per placement, so istanze[j] belongs to piazzati[j].
            val istanze = arrayOfNulls<FilamentInstance>(piazzati.size)
            asset = loader.createInstancedAsset(buffer, istanze)
                ?: return // glb non leggibile: nessun oggetto in più
            // A ResourceLoader is made and destroyed for each model.
            ResourceLoader(engine).apply {
                loadResources(asset)
                destroy()
            }
            asset.releaseSourceData()
            val rm = engine.renderableManager
            val tm = engine.transformManager
            piazzati.forEachIndexed { j, p ->
                val ist = istanze[j] ?: return@forEachIndexed
                // p = [modello, x, z, altezza, rotazione in gradi]
                val a = Math.toRadians(-p[4].toDouble())
                // Rotation about Y by the negated angle, written column-major. The translation
                // maps x to x, height to y and z to z.
                val c = cos(a).toFloat(); val s = sin(a).toFloat()
                tm.setTransform(
                    tm.getInstance(ist.root),
                    floatArrayOf(
                        c, 0f, s, 0f,
                        0f, 1f, 0f, 0f,
                        -s, 0f, c, 0f,
                        p[1], p[3], p[2], 1f,
                    ),
                )
                // Niente ombre, né proiettate né ricevute.
                ist.entities.forEach { e ->
                    val inst = rm.getInstance(e)
                    // Entities without a renderable component return 0 and are left unchanged.
                    if (inst != 0) {
                        rm.setCastShadows(inst, false)
                        rm.setReceiveShadows(inst, false)
                    }
                }
                scene.addEntities(ist.entities)
            }
            // An asset is tracked only when every step above succeeded.
            caricati += asset
        } catch (e: Exception) {
            // Il modello resta fuori dalla scena.
            Log.w("OggettiScena", "oggetto $nome non caricato", e)
            asset?.let { scene.removeEntities(it.entities); loader.destroyAsset(it) }
        }
    }

    /** Toglie dalla scena e libera ogni asset caricato. */
    fun distruggi() {
        caricati.forEach { asset ->
            scene.removeEntities(asset.entities)
            loader.destroyAsset(asset)
        }
        caricati.clear()
    }
}
