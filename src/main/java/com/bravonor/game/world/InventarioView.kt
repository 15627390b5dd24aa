package com.bravonor.game.world

/**
 * Snapshot immutabile dell'inventario.
 *
 * - [borsa]: solo le caselle occupate; l'indice è la cella nella borsa.
 * - [equip]: equipaggiamento indossato, solo le caselle occupate.
 */
data class InventarioView(
    val borsa: List<SlotGioco> = emptyList(),
    val equip: List<SlotGioco> = emptyList(),
    val yang: Long = 0,
    val versione: Int = 0
)
