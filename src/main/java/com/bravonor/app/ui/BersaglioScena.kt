package com.bravonor.app.ui

// Un bersaglio della scena: vid, posizione e se e' un NPC.
internal data class BersaglioScena(val vid: Int, val x: Float, val y: Float, val npc: Boolean)
