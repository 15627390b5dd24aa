package com.bravonor.app.ui.finestre

import com.bravonor.game.world.ItemInstance

/** Item "sollevato" dal cursore, con la sua origine. */
data class ItemInPresa(
    val origine: OrigineItem,
    val cella: Int,              // posizione della cella, relativa all'origine
    val item: ItemInstance,
    val icona: String? = null,
    val altezzaCelle: Int = 1,
)
