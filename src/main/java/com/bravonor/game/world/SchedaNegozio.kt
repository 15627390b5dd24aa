package com.bravonor.game.world

/**
 * Una scheda del negozio: nome e oggetti in vendita.
 */
data class SchedaNegozio(
    val nome: String,
    val oggetti: List<VoceNegozio>,
) {
    override fun toString(): String = "$nome, oggetti=$oggetti)"
}
