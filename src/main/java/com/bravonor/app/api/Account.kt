package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

/** Dati dell'account. */
data class Account(
    val id: Int,
    val login: String,
    val status: String,
    val coins: Int,
    @SerializedName("creato_il") val creatoIl: String?,
    @SerializedName("ultimo_accesso") val ultimoAccesso: String?
)
