/*
 * Error body with two optional strings, both defaulting to null.
 */
package com.bravonor.app.api

data class ErroreApi(
    val errore: String? = null,
    val messaggio: String? = null
)
