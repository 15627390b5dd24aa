package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

/**
 * Inventario + equipaggiamento di un singolo personaggio.
 */
data class Inventario(
    val id: Int,
    val server: String,
    @SerializedName("server_nome") val serverNome: String,
    val nome: String,
    val livello: Int,
    val disponibile: Boolean,
    val yang: Long? = null,
    val colonne: Int,
    @SerializedName("slot_per_pagina") val slotPerPagina: Int,
    val pagine: Int,
    val inventario: List<SlotInv>,
    val equipaggiamento: List<SlotInv>,
)
