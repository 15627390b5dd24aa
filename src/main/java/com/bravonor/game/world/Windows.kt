/*
 * Holds compile-time integer constants numbered consecutively from RESERVED at 0 through GROUND at
 * 7.
 */
package com.bravonor.game.world

/** Finestre del protocollo. */
object Windows {
    const val RESERVED = 0
    const val INVENTORY = 1
    const val EQUIPMENT = 2
    const val SAFEBOX = 3
    const val MALL = 4
    const val DRAGON_SOUL = 5
    const val BELT = 6
    const val GROUND = 7
}
