/*
 * Data class of three optional fields, defaulting to null, false and null.
 */
package com.bravonor.app.api

data class BonusRiga(
    val testo: String? = null,
    val pct: Boolean = false,
    val stile: String? = null
)
