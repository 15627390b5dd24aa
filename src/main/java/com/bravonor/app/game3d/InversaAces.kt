package com.bravonor.app.game3d

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Annulla la tonalità ACES (curva fitted): da un colore sRGB di schermo ricava
 * il lineare che, passato per la curva, lo riproduce.
 */
object InversaAces {

    // Coefficienti della curva ACES fitted.
    private const val A = 0.0245786f
    /**
     * The curve tends to 1/C ≈ 1.01654 for large input.
     */
    private const val B = 9.0537e-05f
    private const val C = 0.983729f
    private const val D = 0.432951f
    private const val E = 0.238081f

    private val VERSO_AP1 = floatArrayOf(
        0.613098f, 0.339524f, 0.047381f, 0.070196f, 0.916359f, 0.013454f, 0.020614f, 0.109570f, 0.869816f,
    )
    /**
     * This is the inverse of VERSO_AP1, up to rounding. Both are row-major.
     */
    private val DA_AP1 = floatArrayOf(
        1.704790f, -0.621689f, -0.083243f, -0.130263f, 1.140829f, -0.010550f, -0.024009f, -0.129000f, 1.153248f,
    )
    /**
     * The weights add up to 1, so desatura leaves luma unchanged.
     */
    private val LUMA = floatArrayOf(0.2722287f, 0.6740818f, 0.0536895f)

    /** Schermo sRGB → lineare. */
    fun lineare(schermo: FloatArray): FloatArray {
        val sRgb = floatArrayOf(aLineare(schermo[0]), aLineare(schermo[1]), aLineare(schermo[2]))
        val ap1 = prodotto(VERSO_AP1, sRgb)
        // Each step undoes one step of the forward curve, so the order must stay mirrored.
        desatura(ap1, PRE_DESATURA)
        for (canale in 0..2) ap1[canale] = curvaInversa(ap1[canale])
        desatura(ap1, POST_DESATURA)
        val lin = prodotto(DA_AP1, ap1)
        // The matrix can give negative channels, so these are clamped to 0.
        for (canale in 0..2) if (lin[canale] < 0f) lin[canale] = 0f
        return lin
    }

    /**
     * Inversa della curva su un canale. L'ingresso è limitato appena sotto
     * l'asintoto della curva, oltre il quale non ha inversa.
     */
    private fun curvaInversa(canale: Float): Float {
        // Clamping just below 1/C keeps qa at about 0.001 or more, so the division never reaches
        // zero.
        val y = if (canale > 1.0155236f) 1.0155236f else canale
        // Quadratica in x ricavata da y = curva(x).
        val qa = 1f - C * y
        val qb = A - D * y
        val qc = -(y * E + B)
        // For y ≥ 0, qa > 0 and qc < 0, so the discriminant is positive and the + root is the
        // non-negative one.
        val radice = sqrt(qb * qb - 4f * qa * qc)
        return (-qb + radice) / (2f * qa)
    }

    private const val PRE_DESATURA = 0.93f
    private const val POST_DESATURA = 0.96f

    // Allontana i canali dalla luma, dividendo lo scarto per il grado.
    private fun desatura(rgb: FloatArray, grado: Float) {
        val luma = rgb[0] * LUMA[0] + rgb[1] * LUMA[1] + rgb[2] * LUMA[2]
        for (canale in 0..2) rgb[canale] = luma + (rgb[canale] - luma) / grado
    }

    // mat3 · v, a righe come nei due array.
    private fun prodotto(m: FloatArray, v: FloatArray) = floatArrayOf(
        m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
        m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
        m[6] * v[0] + m[7] * v[1] + m[8] * v[2],
    )

    // sRGB → lineare.
    private fun aLineare(c: Float) =
        if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
}
