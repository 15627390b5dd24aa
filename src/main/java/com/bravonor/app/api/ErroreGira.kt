/*
 * Error data whose codice and messaggio strings are non-null and have no defaults.
 */
package com.bravonor.app.api

data class ErroreGira(
    val codice: String,
    val messaggio: String
)
