package com.bravonor.game.world

/** Istantanea di un oggetto in commercio: [pos] = posizione, [item] = oggetto. */
data class SlotCommercio(val pos: Int, val item: ItemInstance)
