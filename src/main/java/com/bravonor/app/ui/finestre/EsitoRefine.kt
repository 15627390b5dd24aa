package com.bravonor.app.ui.finestre

/** Esito di un tentativo di refine. */
enum class EsitoRefine { RIUSCITO, FALLITO }
