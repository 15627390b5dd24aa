/*
 * Covers the error mapping of the API layer. messaggioErrore turns any exception into a user
 * message, erroreGira turns it into a code and message pair, and decidiEsitoTiro maps that pair to
 * the outcome of a throw. HTTP failures are built as retrofit HttpExceptions with a JSON body, so
 * no server is needed.
 */
package com.bravonor.app.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

class ErroriTest {
    private fun http(codice: Int, corpo: String) =
        HttpException(Response.error<Any>(codice, corpo.toResponseBody("application/json".toMediaType())))

    @Test
    fun messaggioErrorePreferisceIlServerPoiIlCodice() {
        // The server's messaggio wins. Without it the errore code is used, and a body that is not
        // JSON falls back to the status code. An IOException reads as no connection, and any other
        // exception keeps its own message.
        assertEquals("Password errata", messaggioErrore(http(401, """{"errore":"x","messaggio":"Password errata"}""")))
        assertEquals("solo_codice", messaggioErrore(http(400, """{"errore":"solo_codice"}""")))
        assertEquals("Errore del server (500)", messaggioErrore(http(500, "<html>")))
        assertEquals("Connessione assente o server non raggiungibile", messaggioErrore(IOException()))
        assertEquals("boh", messaggioErrore(IllegalStateException("boh")))
    }

    @Test
    fun erroreGiraLeggeIlCorpoOppureERete() {
        // When messaggio is missing, the code doubles as the message. An empty body and an
        // IOException both become the code rete.
        assertEquals(ErroreGira("cooldown", "Aspetta"), erroreGira(http(429, """{"errore":"cooldown","messaggio":"Aspetta"}""")))
        assertEquals(ErroreGira("pietre_finite", "pietre_finite"), erroreGira(http(409, """{"errore":"pietre_finite"}""")))
        assertEquals("rete", erroreGira(http(502, "")).codice)
        assertEquals("rete", erroreGira(IOException()).codice)
    }

    @Test
    fun decidiEsitoTiroPerOgniCodice() {
        fun esito(c: String) = decidiEsitoTiro(ErroreGira(c, "m"))
        // rete and oggetto_cambiato are not trustworthy, both session codes end in Morte, and an
        // unknown code becomes a plain Avviso.
        assertTrue(esito("rete") is EsitoErroreTiro.NonAttendibile)
        assertEquals(EsitoErroreTiro.NonAttendibile("m"), esito("oggetto_cambiato"))
        assertEquals(EsitoErroreTiro.Morte("m"), esito("sessione_scaduta"))
        assertEquals(EsitoErroreTiro.Morte("m"), esito("sessione_occupata"))
        assertEquals(EsitoErroreTiro.PietreFinite("m"), esito("pietre_finite"))
        assertEquals(EsitoErroreTiro.AvvisoConAttesa("m"), esito("cooldown"))
        assertEquals(EsitoErroreTiro.Avviso("m"), esito("altro"))
    }
}
