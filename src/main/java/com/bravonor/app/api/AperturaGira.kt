/*
 * Data class with defaults for every field; its girabili getter turns a null girabiliJson into an
 * empty list.
 */
package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

data class AperturaGira(
    val sessione: String? = null,
    val scadenza: Long = 0,
    val pietra: PietraGira? = null,
    @SerializedName("girabili") val girabiliJson: List<ItemGirabile>? = null
) {
    /** Lista non mai nulla. */
    val girabili: List<ItemGirabile> get() = girabiliJson ?: emptyList()
}
