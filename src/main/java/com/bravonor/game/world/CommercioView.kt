package com.bravonor.game.world

/**
 * Snapshot per la UI del commercio.
 */
data class CommercioView(
    val attivo: Boolean = false,
    val nomeAltro: String = "",
    val vidAltro: Int = 0,
    val miei: List<SlotCommercio> = emptyList(),
    val suoi: List<SlotCommercio> = emptyList(),
    val mioYang: Long = 0,
    val suoYang: Long = 0,
    val ioAccetto: Boolean = false,
    val luiAccetta: Boolean = false,
    val esito: EsitoCommercio? = null,
    val versione: Int = 0,
)
