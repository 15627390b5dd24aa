package com.bravonor.game.world

/** Esito negativo di uno scambio. */
enum class EsitoCommercio { GIA_OCCUPATO, SOLDI }
