package com.bravonor.app.ui

/** Azione di un tip: testo e callback. */
data class AzioneTip(val etichetta: String, val onAzione: () -> Unit)
