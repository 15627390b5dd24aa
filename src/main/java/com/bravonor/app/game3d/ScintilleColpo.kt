package com.bravonor.app.game3d

import android.content.Context
import android.util.Log
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.Scene
import java.nio.ByteBuffer
import kotlin.math.atan2

/**
 * Scintille sui colpi: una riserva di [QUANTE] effetti `blow_1_low`, col materiale
 * `materials/fx_add.filamat`. Un colpo usa il primo effetto già finito; se sono tutti
 * in corso, ne riusa uno a rotazione.
 */
class ScintilleColpo private constructor(
    private val riserva: List<EffettoRefine>,
    private val materiale: Material,
    private val engine: Engine,
) {
    /** Ruota per chi non trova un posto libero (vedi sopra). */
    private var prossima = 0

    /**
     * Fa scattare un effetto in ([vx], [quota], [vz]), ruotato verso ([ax], [az]);
     * senza orientamento (null) la rotazione è 0.
     */
    fun colpo(vx: Float, quota: Float, vz: Float, ax: Float? = null, az: Float? = null) {
        val libera = riserva.indexOfFirst { it.finito }
        val i = if (libera >= 0) libera else prossima
        // Advances on every hit, even when a finished slot was found. riserva is never empty here
        // because crea rejects an empty list.
        prossima = (prossima + 1) % riserva.size
        riserva[i].poni(vx, quota, vz, if (ax != null && az != null)
            -Math.toDegrees(atan2((ax - vx).toDouble(), (vz - az).toDouble())).toFloat() else 0f)
        riserva[i].riparti()
    }

    /** Fa avanzare gli effetti non ancora finiti. */
    fun aggiorna(dt: Float, camera: Camera) {
        for (r in riserva) if (!r.finito) r.aggiorna(dt, camera)
    }

    fun distruggi() {
        for (r in riserva) r.distruggi()
        engine.destroyMaterial(materiale)
    }

    companion object {
        private const val QUANTE = 6

        fun crea(ctx: Context, engine: Engine, scene: Scene): ScintilleColpo? {
            // Quanto è già costruito, liberato nel catch se la costruzione si ferma a metà.
            var materiale: Material? = null
            val effetti = ArrayList<EffettoRefine>()
            return try {
                val bytes = ctx.assets.open("materials/fx_add.filamat").use { input -> input.readBytes() }
                // Filament takes the payload from a direct buffer. rewind resets the position to 0
                // after put.
                val payload = ByteBuffer.allocateDirect(bytes.size).apply { put(bytes); rewind() }
                materiale = Material.Builder().payload(payload, bytes.size).build(engine)
                // Effects that fail to load are dropped, so the pool may hold fewer than QUANTE;
                // only a total failure aborts.
                (1..QUANTE).mapNotNullTo(effetti) {
                    EffettoRefine.creaNelMondo(ctx, engine, scene, materiale, "blow_1_low")
                }
                if (effetti.isEmpty()) error("blow_1_low non caricato")
                // Parcheggiati fuori mappa e avviati.
                for (r in effetti) { r.poni(0f, -100_000f, 0f, 0f); r.riparti() }
                ScintilleColpo(effetti, materiale, engine)
            } catch (e: Exception) {
                Log.w("ScintilleColpo", "niente scintille sui colpi", e)
                effetti.forEach { it.distruggi() }
                materiale?.let { engine.destroyMaterial(it) }
                null
            }
        }
    }
}
