// Stand-in for the game's REST API (the "zefiro" paths under BASE_URL) and its static files: a plain server on
// 127.0.0.1 that lets the app run. Data from stubs/rest/dati.json; static files from stubs/rest/static/.
// Each part registers its routes in its own file; the list `moduli` below names them.
package com.bravonor.stubs.rest

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** Una richiesta: metodo, segmenti del percorso (decodificati), corpo JSON, login dal token valido (o null). */
class Richiesta(val metodo: String, val parti: List<String>, val corpo: JsonObject, val login: String?) {
    fun account(): String = login ?: throw ErroreRest(401, "token_scaduto", "Sessione scaduta")
}

/** Risposta d'errore nella forma di ErroreApi: {errore, messaggio}. */
class ErroreRest(val codice: Int, val errore: String, messaggio: String) : Exception(messaggio)

object ServerRest {
    val cartella = File("stubs/rest")
    val gson = Gson()
    /** Le rotte: metodo, percorso a segmenti ("*" = un segmento qualsiasi, "**" finale = il resto), gestore.
     * Il gestore dà un oggetto (JSON), un File o ByteArray (così com'è), o null (risposta vuota). */
    private val rotte = mutableListOf<Triple<String, List<String>, (Richiesta) -> Any?>>()
    fun rotta(metodo: String, percorso: String, gestore: (Richiesta) -> Any?) {
        rotte += Triple(metodo, percorso.split('/'), gestore)
    }

    /** Un file per parte; ognuno registra le sue rotte. */
    private val moduli: List<() -> Unit> = listOf(::rotteAccount, ::rotteStatiche, ::rotteAggiornamenti, ::rotteGira)

    /** Avvia sulla porta data (0 = libera), una volta per class loader (ogni sandbox di Robolectric ha il suo
     * server e i suoi dati), e punta bravonor.server su questo server. */
    private var indirizzo: String? = null
    @Synchronized fun avvia(porta: Int = 0): String {
        val a = indirizzo ?: run {
            moduli.forEach { it() }
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
            s.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            s.createContext("/") { e -> e.use { servi(it) } }
            s.start()
            "http://127.0.0.1:${s.address.port}"
        }
        indirizzo = a
        System.setProperty("bravonor.server", a)
        return a
    }

    private fun servi(e: HttpExchange) {
        val parti = e.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val testo = e.requestBody.readBytes().decodeToString()
        val corpo = if (testo.isBlank()) JsonObject() else JsonParser.parseString(testo).asJsonObject
        val login = e.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { Token.accesso(it) }
        val (codice, dati) = try {
            val r = rotte.firstOrNull { (m, p) -> m == e.requestMethod && combacia(p, parti) }
                ?: throw ErroreRest(404, "non_trovato", "Risorsa non trovata")
            200 to r.third(Richiesta(e.requestMethod, parti, corpo, login))
        } catch (x: ErroreRest) {
            x.codice to mapOf("errore" to x.errore, "messaggio" to x.message)
        }
        val byte = when (dati) {
            null -> ByteArray(0)
            is File -> dati.readBytes()
            is ByteArray -> dati
            else -> gson.toJson(dati).toByteArray().also { e.responseHeaders.add("Content-Type", "application/json") }
        }
        e.sendResponseHeaders(codice, if (byte.isEmpty()) -1 else byte.size.toLong())
        if (byte.isNotEmpty()) e.responseBody.write(byte)
    }

    private fun combacia(p: List<String>, parti: List<String>) =
        if (p.last() == "**") parti.size >= p.size && p.dropLast(1).indices.all { p[it] == "*" || p[it] == parti[it] }
        else p.size == parti.size && p.indices.all { p[it] == "*" || p[it] == parti[it] }

    @JvmStatic fun main(args: Array<String>) {
        println("REST stand-in: " + avvia(args.firstOrNull()?.toInt() ?: 8088))
    }
}

/** I file statici (catalogo oggetti, manifest 3D, icone) da stubs/rest/static/. */
fun rotteStatiche() = ServerRest.rotta("GET", "static/**") { r ->
    File(ServerRest.cartella, r.parti.joinToString("/")).takeIf { it.isFile && ".." !in r.parti }
        ?: throw ErroreRest(404, "non_trovato", "File non trovato")
}
