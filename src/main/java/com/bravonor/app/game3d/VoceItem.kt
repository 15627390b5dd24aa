/*
 * Inventory entry whose equals, hashCode and toString are overridden so the IntArray field valori,
 * and the arrays inside applies, compare by content rather than by reference.
 */
package com.bravonor.app.game3d

/**
 * Voce dell'inventario. Uguaglianza e hash confrontano il contenuto degli array.
 */
data class VoceItem(
    val nome: String,
    val icona: String,
    val ingombro: Int,
    val tipo: String,
    val applies: List<IntArray> = emptyList(),
    val valori: IntArray = IntArray(0),
    val limiti: List<Pair<String, Int>> = emptyList(),
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VoceItem) return false
        // applies is matched by size first, then pairwise by index with contentEquals, so the same
        // arrays in a different order are unequal.
        return nome == other.nome &&
            icona == other.icona &&
            ingombro == other.ingombro &&
            tipo == other.tipo &&
            valori.contentEquals(other.valori) &&
            limiti == other.limiti &&
            applies.size == other.applies.size &&
            applies.indices.all { applies[it].contentEquals(other.applies[it]) }
    }

    /**
     * applies is left out of the hash; equal entries still hash alike, so this stays consistent
     * with equals.
     */
    override fun hashCode(): Int {
        var h = nome.hashCode()
        h = h * 31 + icona.hashCode()
        h = h * 31 + ingombro
        h = h * 31 + tipo.hashCode()
        h = h * 31 + valori.contentHashCode()
        h = h * 31 + limiti.hashCode()
        return h
    }

    override fun toString(): String =
        "VoceItem(nome=$nome, icona=$icona, ingombro=$ingombro, tipo=$tipo, applies=$applies, " +
            "valori=${valori.contentToString()}, limiti=$limiti)"
}
