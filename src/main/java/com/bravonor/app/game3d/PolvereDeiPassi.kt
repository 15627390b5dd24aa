package com.bravonor.app.game3d

import android.content.Context
import android.util.Log
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.Scene
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Riserva fissa di effetti "dust" che seguono i passi delle entità vicine: ogni entità ha la sua
 * scia, rilanciata ogni [PASSO] unità percorse mentre si muove. Gli effetti liberi restano
 * parcheggiati sottoterra.
 */
class PolvereDeiPassi private constructor(
    private val engine: Engine,
    /** Posseduto da questa classe: viene distrutto in [distruggi]. */
    private val materiale: Material,
    /** Effetti liberi, creati tutti all'inizio: nessuno nasce a metà partita. */
    private val riserva: MutableList<EffettoRefine>,
) {
    private class Scia(val fx: EffettoRefine) {
        var ux = 0f
        var uy = 0f
    }

    private val attive = HashMap<Int, Scia>()

    /**
     * Una tacca di passo per [vid]. [inMovimento] dice se si sta muovendo davvero: da fermo la scia
     * non riparte. Oltre il raggio la scia torna nella riserva.
     */
    fun passo(vid: Int, x: Float, quota: Float, y: Float, gradi: Float, inMovimento: Boolean,
              distanzaDaNoi: Float, isPc: Boolean) {
        val raggio = if (isPc) RAGGIO_PC else RAGGIO_MOSTRO
        if (distanzaDaNoi > raggio) { dimentica(vid); return }

        val s = attive.getOrPut(vid) {
            // A bare return inside the inline getOrPut lambda leaves passo itself, so with an
            // empty pool no entry is added and nothing is placed.
            val fx = riserva.removeLastOrNull() ?: return   // riserva vuota: niente scia
            // Starting from the current position means the first relaunch comes only after PASSO
            // units of movement, not on the first call.
            Scia(fx).apply { ux = x; uy = y }
        }
        s.fx.poni(x, quota, y, gradi)
        if (!inMovimento) return
        val dx = x - s.ux; val dy = y - s.uy
        // Squared distances avoid a square root: PASSO 250 gives a threshold of 62500.
        if (dx * dx + dy * dy <= PASSO * PASSO) return
        s.ux = x; s.uy = y
        s.fx.riparti()
    }

    fun aggiorna(dt: Float, camera: Camera) {
        for (s in attive.values) if (!s.fx.finito) s.fx.aggiorna(dt, camera)
    }

    fun dimentica(vid: Int) {
        val s = attive.remove(vid) ?: return
        s.fx.riparti()
        s.fx.poni(0f, -100000f, 0f, 0f)  // sottoterra
        riserva.add(s.fx)
    }

    fun tieni(vivi: Set<Int>) {
        // The keys are copied into a list first, because dimentica removes from attive during the
        // loop.
        attive.keys.filter { it !in vivi }.forEach { dimentica(it) }
    }

    fun distruggi() {
        for (s in attive.values) s.fx.distruggi()
        attive.clear(); riserva.forEach { it.distruggi() }; riserva.clear()
        // The material goes last, after every effect that uses it, both active and in the pool.
        engine.destroyMaterial(materiale)
    }

    companion object {
        /** Distanza da percorrere prima di rilanciare lo sbuffo. */
        private const val PASSO = 250f

        /** Dimensione della riserva. */
        private const val QUANTE = 12
        /** Raggi oltre cui la scia non si mostra: più ampio per i PC che per i mostri. */
        private const val RAGGIO_PC = 2000f
        private const val RAGGIO_MOSTRO = 1000f

        /** Scala extra dello sbuffo: più piccolo del dust normale. */
        private const val SCALA = 0.66f

        /** Alfa extra: polvere velata. */
        private const val VELO = 0.55f

        /** Carica il materiale e riempie la riserva; null se qualcosa va storto. */
        fun crea(ctx: Context, engine: Engine, scene: Scene): PolvereDeiPassi? = try {
            val f = ctx.assets.open("materials/fx_alpha.filamat").use { s -> s.readBytes() }
            val b = ByteBuffer.allocateDirect(f.size).also { it.put(f); (it as Buffer).rewind() }
            val mat = Material.Builder().payload(b, f.size).build(engine)
            val riserva = MutableList(QUANTE) {
                EffettoRefine.creaNelMondo(ctx, engine, scene, mat, "dust")
            }.filterNotNull().toMutableList()
            // An empty pool frees the material and throws here, and crea returns null.
            if (riserva.isEmpty()) engine.destroyMaterial(mat)
            check(riserva.isNotEmpty()) { "dust non caricato" }
            for (fx in riserva) { fx.scalaExtra = SCALA; fx.alfaExtra = VELO; fx.poni(0f, -100000f, 0f, 0f); fx.riparti() }
            PolvereDeiPassi(engine, mat, riserva)
        } catch (e: Exception) {
            Log.w("PolvereDeiPassi", "niente polvere sotto i piedi", e)
            null
        }
    }
}
