package com.bravonor.app.api

import com.google.gson.annotations.SerializedName

/**
 * Un oggetto in uno slot dell'inventario. `sockets`, `base` e `bonus` possono
 * mancare nella risposta, quindi sul tipo sono nullable con accessori che danno
 * lista vuota: il codice chiamante non si deve preoccupare dell'eventuale null.
 */
data class SlotInv(
    val pos: Int,
    val vnum: Int,
    val count: Int,
    val nome: String,
    val icona: String,
    val size: Int,
    val tipo: String? = null,
    @SerializedName("slot_nome") val slotNome: String? = null,
    @SerializedName("apre_gira") val apreGira: Boolean = false,
    @SerializedName("sockets") val socketsJson: List<SocketInv>? = null,
    @SerializedName("base") val baseJson: List<RigaBase>? = null,
    @SerializedName("bonus") val bonusJson: List<BonusRiga>? = null
) {
    /**
     * Getters instead of stored non-null fields because Gson can skip Kotlin default values, which
     * leaves the nullable backing field null when the key is absent.
     */
    val sockets: List<SocketInv> get() = socketsJson ?: emptyList()
    val base: List<RigaBase> get() = baseJson ?: emptyList()
    val bonus: List<BonusRiga> get() = bonusJson ?: emptyList()
}
