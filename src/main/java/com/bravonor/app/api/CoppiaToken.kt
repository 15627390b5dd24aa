package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

/** Coppia di token access/refresh con le rispettive scadenze. */
data class CoppiaToken(
    val access: String,
    val refresh: String,
    @SerializedName("access_expires_in") val accessExpiresIn: Long,
    @SerializedName("refresh_expires_in") val refreshExpiresIn: Long
)
