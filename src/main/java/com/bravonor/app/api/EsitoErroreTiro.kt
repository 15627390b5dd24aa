package com.bravonor.app.api

/**
 * Esito leggibile di un errore restituito dal tiro dadi.
 */
sealed interface EsitoErroreTiro {

    /** Blocco con attesa. */
    data class AvvisoConAttesa(val messaggio: String) : EsitoErroreTiro

    /** Blocco senza attesa. */
    data class Avviso(val messaggio: String) : EsitoErroreTiro

    /** Personaggio morto. */
    data class Morte(val messaggio: String) : EsitoErroreTiro

    /** Esito non attendibile. */
    data class NonAttendibile(val messaggio: String) : EsitoErroreTiro

    /** Pietre esaurite. */
    data class PietreFinite(val messaggio: String) : EsitoErroreTiro
}
