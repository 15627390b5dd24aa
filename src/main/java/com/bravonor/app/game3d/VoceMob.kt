package com.bravonor.app.game3d

/**
 * Una variante di modello di mob: [url] del modello e altezza [alto].
 */
data class VoceMob(val url: String, val alto: Float)
