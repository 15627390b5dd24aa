/*
 * Models one character record mapped from JSON; online, map and last access may be null, and the
 * last one is read from ultimo_accesso.
 */
package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

data class Personaggio(
    val id: Int,
    val server: String,
    val nome: String,
    val livello: Int,
    val job: Int,
    val classe: String,
    val online: Boolean?,
    val mappa: String?,
    @SerializedName("ultimo_accesso") val ultimoAccesso: String?,
)
