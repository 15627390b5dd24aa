package com.bravonor.game.world

/**
 * Il `flag` di un danno, come bitmask.
 */
object DannoFlag {
    const val NORMALE = 0x1
    const val VELENO = 0x2
    const val SCHIVATA = 0x4
    const val PARATA = 0x8
    const val CRITICO = 0x20
}
