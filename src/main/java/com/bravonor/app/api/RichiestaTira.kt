/*
 * Request body with a session, an item position under key item_pos, and an optional richiesta_id
 * that defaults to null.
 */
package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

data class RichiestaTira(
    val sessione: String,
    @SerializedName("item_pos") val itemPos: Int,
    @SerializedName("richiesta_id") val richiestaId: String? = null
)
