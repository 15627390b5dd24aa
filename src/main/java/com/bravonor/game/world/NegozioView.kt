package com.bravonor.game.world

/** Un negozio aperto davanti: le schede, il verdetto dell'ultimo acquisto, chi siede dall'altra parte. */
data class NegozioView(
    val proprietario: Int,
    val schede: List<SchedaNegozio>,
    val esito: EsitoNegozio?,
    /** Chi osserva lo snapshot distingue i cambi. */
    val versione: Int,
)
