/*
 * Models one turnable inventory item mapped from JSON, with the bonus list read through a view
 * that is never null.
 */
package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

/** Un item girabile nell'inventario. */
data class ItemGirabile(
    val pos: Int = 0,
    val vnum: Int = 0,
    val nome: String? = null,
    /** Icona dell'item, nullable. */
    val icona: String? = null,
    @SerializedName("bonus") val bonusJson: List<BonusRiga>? = null,
) {
    /**
     * Gives an empty list when the bonus field is absent or null.
     */
    val bonus: List<BonusRiga> get() = bonusJson ?: emptyList()
}
