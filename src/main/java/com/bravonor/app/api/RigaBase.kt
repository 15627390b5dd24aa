package com.bravonor.app.api

/** Una riga formattata (testo + stile gruppo). */
data class RigaBase(
    val testo: String? = null,
    val stile: String? = null
)
