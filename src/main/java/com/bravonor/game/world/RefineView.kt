package com.bravonor.game.world

data class RefineView(
    val aperto: Boolean = false,

    /** Casella dell'oggetto da raffinare; -1 = nessuna. */
    val cella: Int = -1,

    val tipo: Int = 0,

    val costo: Long = 0L,

    val probabilita: Int = 0,

    val vnumRisultato: Int = 0,

    val materiali: List<MaterialeRefine> = emptyList(),

    /** Versione dello snapshot. */
    val versione: Int = 0,
)
