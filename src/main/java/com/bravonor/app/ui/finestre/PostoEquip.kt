package com.bravonor.app.ui.finestre

/** Posto di uno slot equip: posizione (x,y) e dimensione (w,h). */
private data class PostoEquip(val pos: Int, val x: Int, val y: Int, val w: Int, val h: Int)
