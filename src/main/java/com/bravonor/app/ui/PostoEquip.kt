package com.bravonor.app.ui

/** Slot dell’equipaggiamento: posizione `pos` e riquadro (x, y, w, h). */
internal data class PostoEquip(val pos: Int, val x: Int, val y: Int, val w: Int, val h: Int)
