package com.bravonor.app.game3d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Material
import com.google.android.filament.RenderableManager
import com.google.android.filament.Scene
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.TransformManager
import com.google.android.filament.VertexBuffer
import com.google.gson.Gson
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/** Interpolazione lineare a tratti di una curva di punti [t, y]. */
fun curva(c: List<List<Float>>?, t: Float): Float {
    if (c.isNullOrEmpty()) return 0f
    if (t <= c.first()[0]) return c.first()[1]
    if (t >= c.last()[0]) return c.last()[1]
    for (i in 1 until c.size) {
        // Earlier iterations failed, so here t0 < t <= t1 and k lies in (0, 1].
        if (t <= c[i][0]) {
            val (t0, y0) = c[i - 1]; val (t1, y1) = c[i]
            val k = if (t1 > t0) (t - t0) / (t1 - t0) else 0f
            return y0 + (y1 - y0) * k
        }
    }
    // Reached only when t is NaN, since every comparison above is then false.
    return c.last()[1]
}

/** Interpolazione waypoint [t,x,y,z] in out[0..2] = (x,y,z). Zero-alloc. */
internal fun waypoint(w: List<List<Float>>, t: Float, out: FloatArray) {
    if (w.isEmpty()) { out.fill(0f); return }
    if (t <= w.first()[0]) { out[0] = w.first()[1]; out[1] = w.first()[2]; out[2] = w.first()[3]; return }
    for (i in 1 until w.size) {
        if (t <= w[i][0]) {
            val a = w[i - 1]; val b = w[i]
            val f = (t - a[0]) / (b[0] - a[0])
            for (k in 0..2) out[k] = a[k + 1] + (b[k + 1] - a[k + 1]) * f
            return
        }
    }
    // Only a NaN t gets here, and it takes the last waypoint.
    out[0] = w.last()[1]; out[1] = w.last()[2]; out[2] = w.last()[3]
}

/** Valore casuale uniforme tra a e b (in qualunque ordine); il minimo se coincidono. */
internal fun frandom(a: Float, b: Float): Float {
    val lo = minOf(a, b); val hi = maxOf(a, b)
    // nextFloat is in [0, 1), so frandom(5f, 2f) returns values from 2 up to, but not including,
    // 5.
    return if (hi > lo) lo + Random.nextFloat() * (hi - lo) else lo
}

/** Trasforma punto per matrice column-major 4×4 p=(x,y,z,1). Zero-alloc: scrive in out. */
internal fun trasformaPunto(m: FloatArray, p: FloatArray, out: FloatArray) {
    val x = p[0]; val y = p[1]; val z = p[2]
    out[0] = m[0] * x + m[4] * y + m[8] * z + m[12]
    out[1] = m[1] * x + m[5] * y + m[9] * z + m[13]
    out[2] = m[2] * x + m[6] * y + m[10] * z + m[14]
}

/** Trasforma direzione (senza traslazione) per matrice column-major 4×4. */
internal fun trasformaDirezione(m: FloatArray, p: FloatArray, out: FloatArray) {
    val x = p[0]; val y = p[1]; val z = p[2]
    out[0] = m[0] * x + m[4] * y + m[8] * z
    out[1] = m[1] * x + m[5] * y + m[9] * z
    out[2] = m[2] * x + m[6] * y + m[10] * z
}

/** Ruota vettore v attorno all'asse unitario asse di gradi° (Rodrigues). Zero-alloc: modifica v. */
internal fun ruotaAttorno(v: FloatArray, asse: FloatArray, gradi: Float) {
    val ang = Math.toRadians(gradi.toDouble())
    val c = cos(ang).toFloat(); val s = sin(ang).toFloat()
    val x = asse[0]; val y = asse[1]; val z = asse[2]
    // Inputs are copied to locals before v is written, so updating in place is correct. A non-unit
    // axis scales the result.
    val dx = v[0]; val dy = v[1]; val dz = v[2]
    val dot = x * dx + y * dy + z * dz
    v[0] = dx * c + (y * dz - z * dy) * s + x * dot * (1f - c)
    v[1] = dy * c + (z * dx - x * dz) * s + y * dot * (1f - c)
    v[2] = dz * c + (x * dy - y * dx) * s + z * dot * (1f - c)
}

/** Chiave risorsa FX dell'arma da +7 in su (oltre +9 resta +9); suffisso scelto in base all'animazione. */
fun nomeFxArma(raffinazione: Int, anim: String?): String? {
    if (raffinazione < 7) return null
    // For example, raffinazione 12 with anim "bow_shot" gives "sword_9_b".
    val f = minOf(raffinazione, 9)
    val suf = when {
        anim == null -> ""
        // Order matters: "dualhand" or "bell" wins over "fan" or "bow" in the same name.
        anim.contains("dualhand") || anim.contains("bell") -> "_s"
        anim.contains("fan") -> "_f"
        anim.contains("bow") -> "_b"
        else -> ""
    }
    return "sword_$f$suf"
}

/** Chiave risorsa FX dell'armatura sul +7/+8/+9 (senza FX alle fasi minori). */
fun nomeFxArmatura(raffinazione: Int): String? =
    if (raffinazione >= 7) "armor_${minOf(raffinazione, 9)}" else null

/**
 * Effetto particellare caricato da fx/fx_<nome>.json: ogni particella è un'entità Filament con un
 * quad unitario (stessa geometria), un MaterialInstance col colore e una trasformazione propria.
 * Le particelle seguono l'osso ossoEntity oppure, se 0, la matrice fissa impostata con poni().
 */
class EffettoRefine private constructor(
    private val engine: Engine,
    private val scene: Scene,
    private val ossoEntity: Int,              // osso a cui è agganciato l'effetto; 0 = fisso nel mondo
    private val emettitori: List<StatoEmettitore>,
    private val risorse: List<Any>,   // VertexBuffer/IndexBuffer/Texture da distruggere
) {
    private val tm: TransformManager = engine.transformManager
    /** Scala extra applicata solo alla dimensione delle particelle (non al moto). */
    var scalaExtra: Float = 1f
    /** Moltiplicatore dell'alfa di tutte le particelle. */
    var alfaExtra: Float = 1f

    /**
     * m16 holds the world matrix for the current frame. nasci and disegna read it, so aggiorna
     * must fill it before any emitter is processed.
     */
    private val m16 = FloatArray(16)
    /** Matrice usata quando ossoEntity == 0; parte come identità, impostata da poni(). */
    private val matriceFissa = FloatArray(16).also { it[0] = 1f; it[5] = 1f; it[10] = 1f; it[15] = 1f }
    private val c16 = FloatArray(16)
    private val tmp = FloatArray(3)
    private val tmp2 = FloatArray(3)
    private val asseZ = FloatArray(3)

    /** Imposta posizione e orientamento di un FX fisso nel mondo (usato con ossoEntity == 0).
     *  gradi = rotazione in gradi. */
    fun poni(x: Float, y: Float, z: Float, gradi: Float) {
        // Column-major rotation: local X and Y are turned by gradi within the world XZ plane, and
        // local Z maps to world Y. With gradi = 0, local Y becomes world Z and local Z becomes
        // world Y.
        val r = Math.toRadians(gradi.toDouble())
        val c = Math.cos(r).toFloat(); val s = Math.sin(r).toFloat()
        matriceFissa.fill(0f)
        matriceFissa[0] = c;  matriceFissa[2] = -s
        matriceFissa[4] = s;  matriceFissa[6] = c
        matriceFissa[9] = 1f
        matriceFissa[12] = x; matriceFissa[13] = y; matriceFissa[14] = z
        matriceFissa[15] = 1f
    }

    /** Riparte dall'inizio del ciclo spegnendo tutte le particelle. */
    fun riparti() {
        for (em in emettitori) { em.tCiclo = 0f; em.residuo = 0f; for (p in em.particelle) p.viva = false }
    }

    /** Vero quando tutti gli emettitori non-loop hanno finito il ciclo e nessuna particella è viva. */
    val finito: Boolean
        get() {
            for (em in emettitori) {
                // A looping emitter counts as finished whenever it has no live particle.
                val nonLoopFinito = em.spec.loop || em.tCiclo >= em.spec.cycle
                if (!nonLoopFinito) return false
                for (p in em.particelle) if (p.viva) return false
            }
            return true
        }

    fun aggiorna(dt: Float, camera: Camera) {
        // With dt of zero or less, nothing ages, emits or redraws.
        if (dt <= 0f) return
        // Agganciato all'osso: usa la sua trasformazione nel mondo; altrimenti la matrice fissa di poni().
        if (ossoEntity != 0) {
            // Without the bone's transform instance the whole frame is skipped: particles neither
            // age nor move.
            val inst = tm.getInstance(ossoEntity); if (inst == 0) return
            tm.getWorldTransform(inst, m16)
        } else {
            matriceFissa.copyInto(m16)
        }
        // The camera model matrix is read once per frame and reused by disegna for every emitter.
        camera.getModelMatrix(c16)
        // Scala della matrice = lunghezza della prima colonna.
        val scalaMesh = sqrt(m16[0] * m16[0] + m16[1] * m16[1] + m16[2] * m16[2])
        // Asse Z della matrice (terza colonna), normalizzato.
        asseZ[0] = m16[8]; asseZ[1] = m16[9]; asseZ[2] = m16[10]
        val lz = sqrt(asseZ[0] * asseZ[0] + asseZ[1] * asseZ[1] + asseZ[2] * asseZ[2])
        // A degenerate Z axis is left as is, to avoid dividing by zero.
        if (lz > 1e-6f) { asseZ[0] /= lz; asseZ[1] /= lz; asseZ[2] /= lz }
        // dt = 1/30 gives frames = 2.
        val frames = 60f * dt   // dt espresso in frame a 60fps

        for (em in emettitori) aggiornaEmettitore(em, dt, frames, scalaMesh, camera)
    }

    private fun aggiornaEmettitore(e: StatoEmettitore, dt: Float, frames: Float, scalaMesh: Float, camera: Camera) {
        val s = e.spec
        e.tCiclo += dt
        // Subtracts only one cycle. With cycle 2 and tCiclo 1.9, dt = 0.2 gives 0.1. A dt longer
        // than a cycle leaves tCiclo at or above cycle, but loop keeps emette true.
        if (e.tCiclo >= s.cycle && s.loop) e.tCiclo -= s.cycle
        val emette = s.loop || e.tCiclo < s.cycle

        // ── Avanza le particelle esistenti ──
        var viveEsistenti = 0
        // The curve is in degrees per 60 fps frame. At 3 and dt = 1/30 the step is 6 degrees.
        val rotAngular = curva(s.cycleCurves["angular"], e.tCiclo) * frames   // gradi per step
        for (p in e.particelle) {
            if (!p.viva) continue
            p.eta += dt
            // Dead particles are neither counted nor advanced. Particles spawned below are first
            // advanced next frame.
            if (p.eta >= p.vita) { p.viva = false; continue }
            viveEsistenti++
            val t = p.eta / p.vita
            // Resistenza dell'aria: v *= (1 - airRes)^frames
            val airRes = curva(s.lifeCurves["air"], t)
            if (airRes != 0f) {
                // With airRes = 0.1 and frames = 2, the factor is 0.81. The clamp keeps the base
                // in 0..1, so airRes above 1 stops the particle and negative airRes never speeds
                // it up.
                val factor = (1f - airRes).coerceIn(0f, 1f).pow(frames)
                for (i in 0..2) p.vel[i] *= factor
            }
            // Gravità: lungo Z locale se attaccato, altrimenti lungo Y del mondo scalata con la mesh.
            val g = curva(s.lifeCurves["gravity"], t)
            if (g != 0f) {
                // Attached particles live in local space and get scaled later by m16. Only
                // world-space gravity is multiplied by scalaMesh.
                if (s.attach) p.vel[2] -= g * dt
                else p.vel[1] -= g * scalaMesh * dt
            }
            p.rot += s.rotSpeed * dt
            p.last[0] = p.pos[0]; p.last[1] = p.pos[1]; p.last[2] = p.pos[2]
            p.pos[0] += p.vel[0] * dt; p.pos[1] += p.vel[1] * dt; p.pos[2] += p.vel[2] * dt
            // Rotazione attorno al punto di partenza: sul piano XY locale se attaccato,
            // altrimenti attorno all'asse Z della matrice.
            if (rotAngular != 0f) {
                if (s.attach) {
                    val r = Math.toRadians(rotAngular.toDouble())
                    val c = cos(r).toFloat()
                    val sn = sin(r).toFloat()
                    val dx = p.pos[0] - p.start[0]; val dy = p.pos[1] - p.start[1]
                    // Rotates the offset from start by −rotAngular, which keeps the distance from
                    // start. This matches the −rotAngular used for world-space particles.
                    p.pos[0] = c * dx + sn * dy + p.start[0]
                    p.pos[1] = -sn * dx + c * dy + p.start[1]
                } else {
                    tmp[0] = p.pos[0] - p.start[0]; tmp[1] = p.pos[1] - p.start[1]; tmp[2] = p.pos[2] - p.start[2]
                    ruotaAttorno(tmp, asseZ, -rotAngular)
                    p.pos[0] = p.start[0] + tmp[0]; p.pos[1] = p.start[1] + tmp[1]; p.pos[2] = p.start[2] + tmp[2]
                }
            }
        }

        // ── Emissione (solo in-ciclo; fuori si consuma solo l'accumulatore) ──
        val part = (if (emette) curva(s.cycleCurves["emission"], e.tCiclo) else 0f) * dt + e.residuo
        val nSpawn = floor(part).toInt()
        e.residuo = part - nSpawn

        if (nSpawn > 0 && viveEsistenti < s.maxCount) {
            // Proprietà di nascita dalle curve al tCiclo corrente.
            val life = curva(s.cycleCurves["life"], e.tCiclo)
            // With life of zero or less no particle spawns, and the count for this frame is lost.
            if (life > 0f) {
                val emitOff  = curva(s.cycleCurves["emitSize"], e.tCiclo)
                val velMult  = curva(s.cycleCurves["velocity"], e.tCiclo)
                val vdx = curva(s.cycleCurves["dirX"], e.tCiclo)
                val vdy = curva(s.cycleCurves["dirY"], e.tCiclo)
                val vdz = curva(s.cycleCurves["dirZ"], e.tCiclo)
                val halfX = curva(s.cycleCurves["sizeX"], e.tCiclo)
                val halfY = curva(s.cycleCurves["sizeY"], e.tCiclo)
                // Posizione del waypoint al tCiclo corrente.
                waypoint(s.waypoints, e.tCiclo, tmp2)

                var spawn = 0
                // Spawns are capped by the free slots. With nSpawn = 3 and 1 free slot, only 1
                // spawns and the other 2 are dropped, not carried over.
                val daNascere = nSpawn.coerceAtMost(s.maxCount - viveEsistenti)
                for (p in e.particelle) {
                    if (spawn >= daNascere) break
                    if (p.viva) continue
                    nasci(p, s, life, emitOff, velMult, vdx, vdy, vdz, halfX, halfY, tmp2)
                    spawn++
                }
            }
        }

        // ── Disegno: quad allungato lungo la velocità o billboard ──
        disegna(e, scalaMesh, camera)
    }

    /** Inizializza una particella secondo la forma dell'emettitore. */
    private fun nasci(
        p: Particella, s: EmitterSpec, life: Float, emitOff: Float, velMult: Float,
        vdx: Float, vdy: Float, vdz: Float, halfX: Float, halfY: Float, wp: FloatArray,
    ) {
        p.viva = true; p.eta = 0f; p.vita = life
        p.halfX = halfX; p.halfY = halfY
        p.rot = frandom(s.rotRand[0], s.rotRand[1])
        when (s.shape) {
            1 -> {
                // Cerchio sul piano XY.
                val ax = frandom(-500f, 500f); val ay = frandom(-500f, 500f)
                // The coerceAtLeast avoids division by zero when the random sample is the origin.
                // fromEdge places the particle exactly at radius; otherwise the distance is
                // uniform in 0..radius, and emitOff is added in either case.
                val ml = sqrt(ax * ax + ay * ay).coerceAtLeast(1e-5f)
                val k = (if (s.fromEdge) s.radius else frandom(0f, s.radius)) + emitOff
                p.pos[0] = ax / ml * k; p.pos[1] = ay / ml * k; p.pos[2] = 0f
            }
            3 -> {
                val ax = frandom(-500f, 500f); val ay = frandom(-500f, 500f); val az = frandom(-500f, 500f)
                val ml = sqrt(ax * ax + ay * ay + az * az).coerceAtLeast(1e-5f)
                val k = (if (s.fromEdge) s.radius else frandom(0f, s.radius)) + emitOff
                p.pos[0] = ax / ml * k; p.pos[1] = ay / ml * k; p.pos[2] = az / ml * k
            }
            2 -> {
                // emitOff shifts every axis by the same amount; it does not widen the box.
                p.pos[0] = frandom(-s.boxSize[0] / 2f, s.boxSize[0] / 2f) + emitOff
                p.pos[1] = frandom(-s.boxSize[1] / 2f, s.boxSize[1] / 2f) + emitOff
                p.pos[2] = frandom(-s.boxSize[2] / 2f, s.boxSize[2] / 2f) + emitOff
            }
            else -> { p.pos[0] = 0f; p.pos[1] = 0f; p.pos[2] = 0f }
        }
        p.pos[0] += wp[0]; p.pos[1] += wp[1]; p.pos[2] += wp[2]
        p.vel[0] = 0f; p.vel[1] = 0f; p.vel[2] = 0f
        // advanced 2 sends particles toward the waypoint at speed 100, and advanced 1 sends them
        // outward. Shape 0 spawns exactly at the waypoint, where radiale would fall back to +Z, so
        // it gets a random vector instead.
        if (s.advanced == 2) radiale(p, wp, -100f)
        else if (s.advanced == 1) {
            if (s.shape == 0) {
                p.vel[0] = frandom(-100f, 100f)
                p.vel[1] = frandom(-100f, 100f)
                p.vel[2] = frandom(-100f, 100f)
            } else radiale(p, wp, 100f)
        }
        p.vel[0] += vdx; p.vel[1] += vdy; p.vel[2] += vdz
        // Dispersione casuale per componente.
        if (s.dirSpread[0] > 0f) p.vel[0] += frandom(-s.dirSpread[0] / 2f, s.dirSpread[0] / 2f) * 1000f
        if (s.dirSpread[1] > 0f) p.vel[1] += frandom(-s.dirSpread[1] / 2f, s.dirSpread[1] / 2f) * 1000f
        if (s.dirSpread[2] > 0f) p.vel[2] += frandom(-s.dirSpread[2] / 2f, s.dirSpread[2] / 2f) * 1000f
        // velMult scales the radial, direction and spread parts together.
        p.vel[0] *= velMult; p.vel[1] *= velMult; p.vel[2] *= velMult

        // Attached particles keep local coordinates and follow the bone. The others are baked into
        // world space with the current m16, so later bone motion does not move them.
        if (s.attach) {
            // Attaccato: resta in spazio locale, start = waypoint.
            p.start[0] = wp[0]; p.start[1] = wp[1]; p.start[2] = wp[2]
        } else {
            // Nel mondo: trasforma pos, start (waypoint) e velocità con la matrice corrente.
            trasformaPunto(m16, p.pos, tmp); p.pos[0] = tmp[0]; p.pos[1] = tmp[1]; p.pos[2] = tmp[2]
            trasformaPunto(m16, wp, tmp); p.start[0] = tmp[0]; p.start[1] = tmp[1]; p.start[2] = tmp[2]
            // Direction transform without translation, but it includes the matrix scale.
            trasformaDirezione(m16, p.vel, tmp); p.vel[0] = tmp[0]; p.vel[1] = tmp[1]; p.vel[2] = tmp[2]
        }
        // last is set one 60 fps frame behind along the velocity. This gives stretched quads a
        // direction on the first draw.
        p.last[0] = p.pos[0] - p.vel[0] / 60f
        p.last[1] = p.pos[1] - p.vel[1] / 60f
        p.last[2] = p.pos[2] - p.vel[2] / 60f
    }

    /** Velocità radiale rispetto al centro c (forza negativa = verso il centro). */
    private fun radiale(p: Particella, c: FloatArray, forza: Float) {
        val dx = p.pos[0] - c[0]; val dy = p.pos[1] - c[1]; val dz = p.pos[2] - c[2]
        val ml = sqrt(dx * dx + dy * dy + dz * dz)
        val ux: Float; val uy: Float; val uz: Float
        // At the centre the direction falls back to +Z.
        if (ml > 1e-5f) { ux = dx / ml; uy = dy / ml; uz = dz / ml } else { ux = 0f; uy = 0f; uz = 1f }
        p.vel[0] = ux * forza; p.vel[1] = uy * forza; p.vel[2] = uz * forza
    }

    /** Aggiorna trasformazione e colore del quad di ogni particella. */
    private fun disegna(e: StatoEmettitore, mesh: Float, camera: Camera) {
        val s = e.spec
        // Assi della camera dalla sua model matrix: destra, alto e direzione di vista (-Z).
        val destra = floatArrayOf(c16[0], c16[1], c16[2])
        val alto = floatArrayOf(c16[4], c16[5], c16[6])
        // In the camera model matrix, column 2 points backward, so it is negated to get the view
        // direction.
        val vista = floatArrayOf(-c16[8], -c16[9], -c16[10])

        val particelle = e.particelle
        for (i in particelle.indices) {
            val p = particelle[i]
            val inst = tm.getInstance(e.entita[i])
            if (!p.viva) {
                // Particella spenta: quad a scala zero.
                if (inst != 0) { mat.fill(0f); mat[15] = 1f; tm.setTransform(inst, mat) }
                continue
            }
            val unT = p.eta / p.vita   // frazione di vita trascorsa
            val lifeScaleX = curva(s.lifeCurves["scaleX"], unT)
            val lifeScaleY = curva(s.lifeCurves["scaleY"], unT)
            if (s.attach) trasformaPunto(m16, p.pos, tmp)   // centro del quad nel mondo
            else { tmp[0] = p.pos[0]; tmp[1] = p.pos[1]; tmp[2] = p.pos[2] }
            if (s.stretch) {
                if (s.attach) {
                    tmp2[0] = p.pos[0] - p.last[0]; tmp2[1] = p.pos[1] - p.last[1]; tmp2[2] = p.pos[2] - p.last[2]
                    trasformaDirezione(m16, tmp2, quadU)
                } else {
                    quadU[0] = p.pos[0] - p.last[0]; quadU[1] = p.pos[1] - p.last[1]; quadU[2] = p.pos[2] - p.last[2]
                }
                // Allunga il quad lungo lo spostamento: lunghezza = 1 + ln(1 + len/mesh).
                val len = sqrt(quadU[0] * quadU[0] + quadU[1] * quadU[1] + quadU[2] * quadU[2])
                if (len < 1e-7f) {
                    quadU[0] = 0f; quadU[1] = 1f; quadU[2] = 0f
                } else {
                    // Maps the displacement length to 1 + ln(1 + len/mesh). When len equals mesh,
                    // the quad axis gets length of about 1.69. This grows slowly, so fast
                    // particles stay short.
                    val f = (ln(len / mesh + 1f) + 1f) / len
                    quadU[0] *= f; quadU[1] *= f; quadU[2] *= f
                }
                // quadV = quadU × vista, normalizzato
                val vx = quadU[1] * vista[2] - vista[1] * quadU[2]
                val vy = quadU[2] * vista[0] - vista[2] * quadU[0]
                val vz = quadU[0] * vista[1] - quadU[1] * vista[0]
                quadV[0] = vx; quadV[1] = vy; quadV[2] = vz
                // The floor on the length avoids division by zero when the motion is parallel to
                // the view direction.
                val llen = sqrt(vx * vx + vy * vy + vz * vz).coerceAtLeast(1e-6f)
                quadV[0] /= llen; quadV[1] /= llen; quadV[2] /= llen
            } else {
                // Billboard rivolto alla camera, ruotato attorno alla direzione di vista.
                quadU[0] = -destra[0]; quadU[1] = -destra[1]; quadU[2] = -destra[2]
                quadV[0] = alto[0]; quadV[1] = alto[1]; quadV[2] = alto[2]
                if (p.rot != 0f) {
                    ruotaAttorno(quadU, vista, p.rot)
                    ruotaAttorno(quadV, vista, p.rot)
                }
            }
            // The quad vertices are at ±0.5, so scaling by 2·half gives an extent of ±half. halfY
            // goes along quadU and halfX along quadV.
            val halfY = p.halfY * lifeScaleY * mesh * scalaExtra
            val halfX = p.halfX * lifeScaleX * mesh * scalaExtra
            // col0 = quadU·(2·halfY), col1 = −quadV·(2·halfX), col2 = (quadU×quadV)·0.01, centro.
            mat.fill(0f)
            mat[0] = quadU[0] * 2f * halfY; mat[1] = quadU[1] * 2f * halfY; mat[2] = quadU[2] * 2f * halfY
            mat[4] = -quadV[0] * 2f * halfX; mat[5] = -quadV[1] * 2f * halfX; mat[6] = -quadV[2] * 2f * halfX
            // The third column is the normal scaled by 0.01. The quad is almost flat, but its
            // matrix is not singular.
            mat[8] = (quadU[1] * quadV[2] - quadU[2] * quadV[1]) * 0.01f
            mat[9] = (quadU[2] * quadV[0] - quadV[2] * quadU[0]) * 0.01f
            mat[10] = (quadU[0] * quadV[1] - quadU[1] * quadV[0]) * 0.01f
            mat[12] = tmp[0]; mat[13] = tmp[1]; mat[14] = tmp[2]; mat[15] = 1f
            if (inst != 0) tm.setTransform(inst, mat)

            // Colore dalle curve r/g/b/a (alfa moltiplicata per alfaExtra), convertito con gamma 2.2.
            val rr = curva(s.lifeCurves["r"], unT).coerceIn(0f, 1f).pow(2.2f)
            val gg = curva(s.lifeCurves["g"], unT).coerceIn(0f, 1f).pow(2.2f)
            val bb = curva(s.lifeCurves["b"], unT).coerceIn(0f, 1f).pow(2.2f)
            val aa = (curva(s.lifeCurves["a"], unT) * alfaExtra).coerceIn(0f, 1f).pow(2.2f)
            e.materiali[i].setParameter("color", rr, gg, bb, aa)
        }
    }
    private val mat = FloatArray(16)
    private val quadU = FloatArray(3); private val quadV = FloatArray(3)

    fun distruggi() {
        val em = EntityManager.get()
        for (e in emettitori) {
            // Entities leave the scene before their renderable, transform and entity are
            // destroyed. Material instances go only after the renderables that use them.
            for (ent in e.entita) { scene.removeEntity(ent); engine.renderableManager.destroy(ent); tm.destroy(ent); em.destroy(ent) }
            for (mi in e.materiali) engine.destroyMaterialInstance(mi)
        }
        // Types other than these three are ignored.
        for (r in risorse) when (r) {
            is VertexBuffer -> engine.destroyVertexBuffer(r)
            is IndexBuffer -> engine.destroyIndexBuffer(r)
            is Texture -> engine.destroyTexture(r)
        }
    }

    companion object {
        internal fun leggiFx(input: InputStream): FxSpec =
            Gson().fromJson(input.readBytes().toString(Charsets.UTF_8), FxSpec::class.java)

        /** Effetto fisso nel mondo, senza osso: si posiziona con poni(). */
        fun creaNelMondo(ctx: Context, engine: Engine, scene: Scene, materiale: Material,
                         nomeFx: String): EffettoRefine? = crea(ctx, engine, scene, materiale, nomeFx, 0, nelMondo = true)

        /** Carica fx/fx_<nomeFx>.json + texture e costruisce l'effetto. ossoEntity = osso a cui
         *  agganciarlo; nelMondo = effetto fisso nel mondo. null se file/texture mancanti. */
        fun crea(ctx: Context, engine: Engine, scene: Scene, materiale: Material,
                 nomeFx: String, ossoEntity: Int, nelMondo: Boolean = false): EffettoRefine? {
            // An effect without a bone is only valid when nelMondo is requested explicitly.
            if (ossoEntity == 0 && !nelMondo) return null
            // Any read or parse error yields null.
            val spec = try { ctx.assets.open("fx/fx_$nomeFx.json").use { leggiFx(it) } }
                       catch (e: Exception) { return null }
            if (spec.emitters.isEmpty()) return null

            val risorse = ArrayList<Any>()
            // ── Quad unitario: posizioni ±0.5 con UV 0..1 ──
            val vb = ByteBuffer.allocateDirect(20 * 4).order(ByteOrder.nativeOrder()).apply {
                for (f in floatArrayOf(
                    -0.5f, -0.5f, 0f, 0f, 0f,
                     0.5f, -0.5f, 0f, 1f, 0f,
                     0.5f,  0.5f, 0f, 1f, 1f,
                    -0.5f,  0.5f, 0f, 0f, 1f)) putFloat(f)
            }.rewind()
            val vbuf = VertexBuffer.Builder().bufferCount(1).vertexCount(4)
                .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, 20)
                .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 12, 20)
                .build(engine)
            vbuf.setBufferAt(engine, 0, vb); risorse.add(vbuf)

            val ib = ByteBuffer.allocateDirect(6 * 2).order(ByteOrder.nativeOrder()).apply {
                // Two triangles with the same winding cover the quad.
                for (s in shortArrayOf(0, 1, 2, 0, 2, 3)) putShort(s) }.rewind()
            val ibuf = IndexBuffer.Builder().indexCount(6)
                .bufferType(IndexBuffer.Builder.IndexType.USHORT).build(engine)
            ibuf.setBuffer(engine, ib); risorse.add(ibuf)

            // ── Una texture per file distinto; il colore passa come parametro per-particella ──
            val sampler = TextureSampler(TextureSampler.MinFilter.LINEAR, TextureSampler.MagFilter.LINEAR,
                TextureSampler.WrapMode.CLAMP_TO_EDGE)
            val texture = LinkedHashMap<String, Texture>()
            for (fileTex in spec.emitters.map { it.tex }.distinct()) {
                val bmp = BitmapFactory.Options().let { o ->
                    o.inPremultiplied = false; o.inPreferredConfig = Bitmap.Config.ARGB_8888
                    try { ctx.assets.open("fx/$fileTex").use { BitmapFactory.decodeStream(it, null, o) } }
                    catch (e: Exception) { null }
                }
                // Any texture that cannot be decoded makes the whole effect fail, and frees what
                // was built so far the way distruggi does.
                if (bmp == null) { EffettoRefine(engine, scene, ossoEntity, emptyList(), risorse).distruggi(); return null }
                val buf = ByteBuffer.allocateDirect(bmp.byteCount).also { bmp.copyPixelsToBuffer(it) }.rewind()
                val tex = Texture.Builder().width(bmp.width).height(bmp.height).levels(1)
                    .sampler(Texture.Sampler.SAMPLER_2D).format(Texture.InternalFormat.SRGB8_A8).build(engine)
                tex.setImage(engine, 0, Texture.PixelBufferDescriptor(buf, Texture.Format.RGBA, Texture.Type.UBYTE))
                bmp.recycle(); texture[fileTex] = tex; risorse.add(tex)
            }

            val em = EntityManager.get()
            val tmMgr = engine.transformManager
            val stati = ArrayList<StatoEmettitore>()
            for (es in spec.emitters) {
                // Each emitter pre-allocates maxCount entities, one per particle slot.
                val st = StatoEmettitore(es, es.maxCount)
                st.entita = IntArray(es.maxCount)

                // Un materiale per particella: colore individuale, texture dell'emettitore.
                st.materiali = Array(es.maxCount) {
                    materiale.createInstance().also {
                        // Alpha starts at zero so the quad is invisible. squared is set only if
                        // the material declares it.
                        it.setParameter("color", 0f, 0f, 0f, 0f); if (materiale.hasParameter("squared")) it.setParameter("squared", if (es.squared) 1f else 0f)
                        // The non-null assertion holds because every distinct tex was loaded
                        // above.
                        it.setParameter("tex", texture[es.tex]!!, sampler)
                    }
                }
                repeat(es.maxCount) {
                    val ent = em.create()
                    RenderableManager.Builder(1).boundingBox(Box(0f, 0f, 0f, 0.5f, 0.5f, 0.5f))
                        .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vbuf, ibuf)
                        .material(0, st.materiali[it]).culling(false).castShadows(false).receiveShadows(false)
                        .build(engine, ent)
                    if (!tmMgr.hasComponent(ent)) tmMgr.create(ent)
                    // The initial all-zero scale keeps each quad hidden until its first draw.
                    tmMgr.setTransform(tmMgr.getInstance(ent), FloatArray(16).also { m -> m[15] = 1f })
                    scene.addEntity(ent); st.entita[it] = ent
                }
                stati.add(st)
            }
            return EffettoRefine(engine, scene, ossoEntity, stati, risorse)
        }
    }
}
