/*
 * Response carrying bonus rows and a pietre_rimaste count.
 */
package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

/** Risposta di un tiro. */
data class RisultatoTiro(
    @SerializedName("bonus") val bonusJson: List<BonusRiga>? = null,
    @SerializedName("pietre_rimaste") val pietreRimaste: Int = 0
) {
    /**
     * Turns a missing or null bonus array into an empty list.
     */
    val bonus: List<BonusRiga> get() = bonusJson ?: emptyList()
}
