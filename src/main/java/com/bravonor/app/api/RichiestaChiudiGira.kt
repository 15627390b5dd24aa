/*
 * Request body with a single session string, serialized under key sessione.
 */
package com.bravonor.app.api

data class RichiestaChiudiGira(val sessione: String)
