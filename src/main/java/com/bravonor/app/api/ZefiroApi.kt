package com.bravonor.app.api

import retrofit2.HttpException

/** True se la sessione non è più valida lato server. */
fun ErroreGira.sessionePersa(): Boolean =
    codice == "sessione_scaduta" || codice == "sessione_occupata"

/**
 * Decide che cosa mostrare di un errore arrivato dopo un tiro. Per un errore
 * `rete` o `oggetto_cambiato` quanto mostrato non è più attendibile; gli altri
 * errori riportano la spiegazione del server.
 */
fun decidiEsitoTiro(e: ErroreGira): EsitoErroreTiro = when {
    e.codice == "rete" -> EsitoErroreTiro.NonAttendibile(
        "Non ho ricevuto risposta dal server, e il giro potrebbe essere andato a segno lo stesso. " +
            "Quello che vedi qui non è più attendibile: esci e riapri la finestra per vedere i bonus veri. " +
            "Non ripremere: rischi di consumare un'altra pietra."
    )
    e.codice == "oggetto_cambiato" -> EsitoErroreTiro.NonAttendibile(e.messaggio)
    e.sessionePersa() -> EsitoErroreTiro.Morte(e.messaggio)
    e.codice == "pietre_finite" -> EsitoErroreTiro.PietreFinite(e.messaggio)
    e.codice == "cooldown" -> EsitoErroreTiro.AvvisoConAttesa(e.messaggio)
    else -> EsitoErroreTiro.Avviso(e.messaggio)
}

/**
 * Legge l'errore di un fallimento Retrofit: dal corpo JSON della risposta HTTP
 * se ne contiene uno, altrimenti lo tratta come errore di rete.
 */
fun erroreGira(t: Throwable): ErroreGira {
    if (t is HttpException) {
        val corpo = t.response()?.errorBody()?.string()
        // A missing, empty or malformed body gives null instead of throwing.
        val tradotto = try { gsonApi.fromJson(corpo, ErroreApi::class.java) } catch (_: Exception) { null }
        if (tradotto?.errore != null || tradotto?.messaggio != null) {
            // A body with only `errore` uses that code as the message too.
            return ErroreGira(tradotto.errore ?: "errore", tradotto.messaggio ?: tradotto.errore ?: "Errore del server")
        }
    }
    // Non-HTTP failures, and HTTP errors whose body gives no error or message, both become `rete`,
    // so any on-screen tiro result is treated as not reliable.
    return ErroreGira("rete", messaggioErrore(t))
}
