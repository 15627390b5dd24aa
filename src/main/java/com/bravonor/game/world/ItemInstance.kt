package com.bravonor.game.world

/**
 * Un oggetto (o stack) in borsa.
 * [vnum] 0 = cella vuota (non si memorizza: la cella assente è vuota).
 */
data class ItemInstance(
    val vnum: Int,
    val count: Int,
    val sockets: IntArray = IntArray(3),
    val attrs: List<ItemAttr> = emptyList()
) {
    /**
     * Written by hand because a data class compares IntArray by reference; contentEquals compares
     * sockets by value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ItemInstance) return false
        return vnum == other.vnum && count == other.count &&
            sockets.contentEquals(other.sockets) && attrs == other.attrs
    }
    override fun hashCode(): Int {
        var r = vnum
        r = 31 * r + count
        r = 31 * r + sockets.contentHashCode()
        r = 31 * r + attrs.hashCode()
        return r
    }
}
