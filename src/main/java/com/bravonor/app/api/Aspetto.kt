package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

/** Corpo, capelli e arma del personaggio. */
data class Aspetto(
    val corpo: Int,
    val capelli: Int,
    val arma: Int?,
    @SerializedName("raffinazione_corpo") val raffinazioneCorpo: Int,
    @SerializedName("raffinazione_arma") val raffinazioneArma: Int,
    @SerializedName("specular_corpo") val specularCorpo: Int = 0,
    @SerializedName("specular_arma") val specularArma: Int = 0
)
