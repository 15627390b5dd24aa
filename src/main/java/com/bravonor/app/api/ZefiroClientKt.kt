@file:JvmName("ZefiroClientKt")

package com.bravonor.app.api

import com.google.gson.Gson
import retrofit2.HttpException
import java.io.IOException

/** Prove e avvio: -Dbravonor.server=http://127.0.0.1:PORTA porta qui gli indirizzi dei server; senza, restano questi. */
val SERVER_LOCALE: String? get() = System.getProperty("bravonor.server")

/**
 * The trailing slash is required so that relative paths like "gira/..." resolve under /zefiro/.
 */
val BASE_URL get() = suServer("https://gioco.example/zefiro/")
val SITO get() = suServer("https://gioco.example")

fun suServer(url: String): String = SERVER_LOCALE?.let { url.replaceFirst(Regex("^\\w+://[^/]+"), it) } ?: url
/** L'host del gioco (TCP): quello del server locale, se impostato. */
fun hostDiGioco(host: String): String = SERVER_LOCALE?.let { java.net.URI(it).host } ?: host

/** Stesso Gson del client: serve anche a interpretare gli errori. */
val gsonApi = Gson()

/** Il messaggio del server; riserva tecnica solo se non arriva. */
fun messaggioErrore(t: Throwable): String = when (t) {
    is HttpException -> {
        // An error body can be read only once.
        val corpo = t.response()?.errorBody()?.string()
        val serverSaysM = try {
            // Gson returns null for a null body. The message field wins over the error field.
            gsonApi.fromJson(corpo, ErroreApi::class.java)?.let { it.messaggio ?: it.errore }
        } catch (_: Exception) {
            null
        }
        // Falls back to the status code, for example "Errore del server (500)".
        serverSaysM ?: "Errore del server (${t.code()})"
    }
    is IOException -> "Connessione assente o server non raggiungibile"
    else -> t.message ?: "Errore sconosciuto"
}
