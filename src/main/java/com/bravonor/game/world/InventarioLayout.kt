/*
 * Cell counts that size the bag and equipment arrays.
 */
package com.bravonor.game.world

/** Layout dell'inventario. */
object InventarioLayout {
    const val BORSA = 180
    /**
     * Four pages of 45 cells give the 180 bag cells.
     */
    const val PAGINE = 4
    const val PAGINA = 45
    const val EQUIP = 32
}
