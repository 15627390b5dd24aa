package com.bravonor.app.game3d

/**
 * Modello MOB scaricato: bytes del .glb + altezza (alto) del modello.
 */
data class ModelloMob(val bytes: ByteArray, val alto: Float)
