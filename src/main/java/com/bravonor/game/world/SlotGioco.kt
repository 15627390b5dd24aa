package com.bravonor.game.world

/**
 * Istantanea di un oggetto equipaggiato per la UI: [pos] = slot, [item] =
 * oggetto da cui la UI costruisce l'icona.
 */
data class SlotGioco(val pos: Int, val item: ItemInstance)
