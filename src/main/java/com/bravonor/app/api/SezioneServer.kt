package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

/** Sezione di un server che contiene personaggi. */
data class SezioneServer(
    val id: String,
    val nome: String,
    val impero: Int?,
    @SerializedName("impero_nome") val imperoNome: String?,
    val coins: Int?,
    val personaggi: List<Personaggio>,
    val stato: String,
)
