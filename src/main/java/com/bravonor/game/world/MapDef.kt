package com.bravonor.game.world

/** Una mappa del catalogo: nome logico + bbox. */
data class MapDef(
    val name: String,
    val index: Int,
    val xMin: Int,
    val yMin: Int,
    val xMax: Int,
    val yMax: Int,
) {
    /**
     * Both bounds are inclusive: xMin 0, xMax 10 accepts 11 columns while larghezza is 10.
     */
    fun contains(x: Int, y: Int): Boolean =
        x in xMin..xMax && y in yMin..yMax

    val larghezza: Int get() = xMax - xMin
    val altezza: Int get() = yMax - yMin

    /** Coordinate locali alla mappa: origine rimossa. */
    fun localX(x: Int): Int = x - xMin
    fun localY(y: Int): Int = y - yMin
}
