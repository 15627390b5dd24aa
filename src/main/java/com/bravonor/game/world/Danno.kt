package com.bravonor.game.world

/**
 * Un danno, pronto per l'UI.
 */
data class Danno(val vid: Int, val valore: Int, val flag: Int)
