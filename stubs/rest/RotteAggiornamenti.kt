// Stand-in for the app's update site under SITO: the version document (stubs/rest/versione.json) and the package it
// names, which here is the app's own package as aapt links it (target/resources.ap_: manifest and resources, no code).
package com.bravonor.stubs.rest

import com.google.gson.JsonParser
import java.io.File

fun rotteAggiornamenti() = with(ServerRest) {
    val documento = File(cartella, "versione.json")
    rotta("GET", "app/versione.json") { documento }
    rotta("GET", "app/*") { r ->
        File("target/resources.ap_").takeIf { "/app/${r.parti.last()}" == JsonParser.parseString(documento.readText()).asJsonObject["apk"].asString && it.isFile }
            ?: throw ErroreRest(404, "non_trovato", "Pacchetto non trovato")
    }
}
