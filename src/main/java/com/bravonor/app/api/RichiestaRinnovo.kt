/*
 * Request body holding a single refresh string under JSON key refresh.
 */
package com.bravonor.app.api

data class RichiestaRinnovo(val refresh: String)
