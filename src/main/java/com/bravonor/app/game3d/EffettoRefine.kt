package com.bravonor.app.game3d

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
    val c = kotlin.math.cos(ang).toFloat(); val s = kotlin.math.sin(ang).toFloat()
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
