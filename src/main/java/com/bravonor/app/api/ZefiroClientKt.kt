@file:JvmName("ZefiroClientKt")

package com.bravonor.app.api

import com.google.gson.Gson
import retrofit2.HttpException
import java.io.IOException

/**
 * The trailing slash is required so that relative paths like "gira/..." resolve under /zefiro/.
 */
const val BASE_URL = "https://gioco.example/zefiro/"
const val SITO = "https://gioco.example"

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
