package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

/**
 * Dati per il render 3D del PG.
 * corpo_url/arma_url sono URL.
 */
data class Render3d(
    @SerializedName("corpo_url") val corpoUrl: String,
    @SerializedName("osso_arma") val ossoArma: String?,
    val anim: String?,
    @SerializedName("arma_url") val armaUrl: String?
)
