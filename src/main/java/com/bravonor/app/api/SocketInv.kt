package com.bravonor.app.api

/**
 * Uno slot gemma dell'oggetto. Uno slot libero ha `vuoto` a true e gli altri
 * campi null.
 */
data class SocketInv(
    val vuoto: Boolean = false,
    val vnum: Int? = null,
    val nome: String? = null,
    val tipo: String? = null,
    val icona: String? = null,
    val bonus: String? = null
)
