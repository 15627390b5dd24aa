package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

/** Scheda personaggio completa. */
data class Scheda(
    val id: Int,
    val server: String,
    @SerializedName("server_nome") val serverNome: String,
    val nome: String,
    val livello: Int,
    val job: Int,
    val classe: String,
    val online: Boolean?,
    val exp: Long,
    val yang: Long,
    val karma: Int,
    val statistiche: Statistiche,
    val hp: Int,
    val mp: Int,
    @SerializedName("punti_stat") val puntiStat: Int,
    @SerializedName("punti_skill") val puntiSkill: Int,
    val dottrina: String?,
    val mappa: String?,
    val posizione: Posizione,
    val cavallo: Cavallo,
    @SerializedName("tempo_di_gioco_min") val tempoDiGiocoMin: Long,
    @SerializedName("ultimo_accesso") val ultimoAccesso: String?,
    // opzionali
    val aspetto: Aspetto? = null,
    val render3d: Render3d? = null,
)
