package com.bravonor.game.world

/** Flag di intento/azione del movimento (bit di `func`). */
object Func {
    const val WAIT = 0x00
    const val MOVE = 0x01
    const val ATTACK = 0x02
    /**
     * COMBO equals MOVE|ATTACK, so Entity compares whole values with ==.
     */
    const val COMBO = 0x03
    // bit di stato
    const val SKILL = 0x80
}
