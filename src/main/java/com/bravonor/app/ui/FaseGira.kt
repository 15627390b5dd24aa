package com.bravonor.app.ui

import com.bravonor.app.api.AperturaGira

// Fasi del flusso di apertura della Gira.
sealed interface FaseGira {
    data object Apertura : FaseGira
    data class Aperta(val dati: AperturaGira, val sessione: String) : FaseGira
    /**
     * Morta carries only a message, no opening data or session.
     */
    data class Morta(val messaggio: String) : FaseGira
}
