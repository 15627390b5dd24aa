package com.bravonor.game.world

/** Un oggetto visibile sul terreno. */
data class GroundItem(val vid: Int, val x: Float, val y: Float, val vnum: Int)
