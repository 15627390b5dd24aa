package com.bravonor.game.world

/**
 * Una voce di negozio in vendita. [pos] è l'indice di loop: preserva la
 * mappatura posizione→slot quando le voci vuote vengono saltate.
 */
data class VoceNegozio(val pos: Int, val item: ItemInstance, val prezzo: Long)
