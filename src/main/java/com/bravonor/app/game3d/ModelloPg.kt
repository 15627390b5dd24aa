package com.bravonor.app.game3d

// Corpo ed eventuale arma di un personaggio.

data class ModelloPg(
    val corpo: ByteArray,
    val arma: ByteArray?,
    val ossoArma: String?,
    val anim: String?,
    val ripiego: String? = null,
)
