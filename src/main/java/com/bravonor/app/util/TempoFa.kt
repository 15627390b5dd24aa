package com.bravonor.app.util

import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/**
 * Converte una data ISO-8601 in un'etichetta relativa italiana ("2 giorni fa").
 * @return l'etichetta relativa, oppure `null` se [isoTimestamp] è vuoto o illeggibile.
 */
fun tempoFa(isoTimestamp: String?): String? {
    if (isoTimestamp.isNullOrBlank()) return null
    val passato = try {
        OffsetDateTime.parse(isoTimestamp)
    } catch (e: DateTimeParseException) {
        return null
    }

    val secondi = Duration.between(passato.toInstant(), OffsetDateTime.now().toInstant()).seconds
    // A timestamp ahead of the local clock is shown as "poco fa" instead of a negative count.
    if (secondi < 0) return "poco fa" // data nel futuro

    val minuti = secondi / 60
    val ore = minuti / 60
    val giorni = ore / 24

    return when {
        secondi < 60 -> "poco fa"
        minuti < 60 -> if (minuti == 1L) "1 minuto fa" else "$minuti minuti fa"
        ore < 24 -> if (ore == 1L) "1 ora fa" else "$ore ore fa"
        // "ieri" means 24 to 47 hours elapsed, not the previous calendar day.
        giorni < 30 -> if (giorni == 1L) "ieri" else "$giorni giorni fa"
        giorni < 365 -> {
            // Months are 30-day blocks: 59 days gives "1 mese fa", 364 days gives "12 mesi fa".
            val mesi = giorni / 30
            if (mesi == 1L) "1 mese fa" else "$mesi mesi fa"
        }
        else -> {
            val anni = giorni / 365
            if (anni == 1L) "1 anno fa" else "$anni anni fa"
        }
    }
}
