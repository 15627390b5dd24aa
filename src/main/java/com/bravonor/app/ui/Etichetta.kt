package com.bravonor.app.ui

// Etichetta posizionata: coordinate, testo (livello, nome, gilda) e colore.
data class Etichetta(
    val x: Float, val y: Float,
    val livello: String, val nome: String, val gilda: String,
    val colore: Int,
)
