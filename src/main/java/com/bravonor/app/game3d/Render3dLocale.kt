package com.bravonor.app.game3d

/**
 * Sorgenti di un render 3D: URL del corpo, osso a cui va l'arma, animazione da riprodurre e URL
 * dell'arma.
 */
data class Render3dLocale(
    val corpoUrl: String,
    val ossoArma: String?,
    val anim: String?,
    val armaUrl: String?,
)
