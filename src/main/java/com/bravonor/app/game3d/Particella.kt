/*
 * Mutable state of one particle; its vector arrays are allocated once and updated in place, never
 * replaced.
 */
package com.bravonor.app.game3d

/**
 * Stato di una singola particella.
 */
internal class Particella {
    var viva = false
    var eta = 0f
    var vita = 1f
    val pos = FloatArray(3)
    val last = FloatArray(3)
    val start = FloatArray(3)
    val vel = FloatArray(3)
    var halfX = 0f; var halfY = 0f; var rot = 0f
}
