package com.bravonor.app.api

// ── Richieste / risposte condivise Auth ───────────────────────────────────────

data class RichiestaLogin(val login: String, val password: String)
