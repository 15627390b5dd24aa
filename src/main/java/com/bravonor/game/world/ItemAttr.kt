package com.bravonor.game.world

/** Un bonus dell'oggetto. */
data class ItemAttr(val type: Int, val value: Int, val slot: Int = 0)
