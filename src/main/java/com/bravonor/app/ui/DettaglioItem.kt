package com.bravonor.app.ui

import com.bravonor.app.api.BonusRiga
import com.bravonor.app.api.RigaBase
import com.bravonor.app.api.SocketInv

// Dati di un oggetto da mostrare nel dettaglio.
data class DettaglioItem(
    val nome: String,
    val slotNome: String? = null, // null = slot sconosciuto
    val count: Int = 1,
    val base: List<RigaBase> = emptyList(),
    val bonus: List<BonusRiga> = emptyList(),
    val sockets: List<SocketInv> = emptyList(),
)
