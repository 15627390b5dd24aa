/*
 * Pairs an item vnum with a required count as an immutable value with structural equality.
 */
package com.bravonor.game.world

data class MaterialeRefine(val vnum: Int, val count: Int)
