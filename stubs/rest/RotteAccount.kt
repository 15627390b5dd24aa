// Stand-in for the game's REST API, account part: varco (login), rinnovo, whoami, scheda, inventario, over the
// accounts, characters, sheets and inventories of stubs/rest/dati.json. Tokens expire (times in dati.json).
package com.bravonor.stubs.rest

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

val dati: JsonObject by lazy { JsonParser.parseString(File(ServerRest.cartella, "dati.json").readText()).asJsonObject }

/** I token emessi: token -> (login, scadenza in ms). */
object Token {
    private val accessi = ConcurrentHashMap<String, Pair<String, Long>>()
    private val rinnovi = ConcurrentHashMap<String, Pair<String, Long>>()
    private fun durata(n: String) = dati["scadenze_s"].asJsonObject[n].asLong
    private fun valido(m: Map<String, Pair<String, Long>>, t: String) = m[t]?.takeIf { it.second > System.currentTimeMillis() }?.first

    fun accesso(t: String) = valido(accessi, t)
    fun rinnova(t: String) = valido(rinnovi, t)?.also { rinnovi.remove(t) }
    fun coppia(login: String): Map<String, Any> {
        val (a, r) = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        val (da, dr) = durata("access") to durata("refresh")
        accessi[a] = login to System.currentTimeMillis() + da * 1000
        rinnovi[r] = login to System.currentTimeMillis() + dr * 1000
        return mapOf("access" to a, "refresh" to r, "access_expires_in" to da, "refresh_expires_in" to dr)
    }
}

private fun JsonArray.oggetti() = map { it.asJsonObject }
private fun JsonObject.senza(vararg chiavi: String) = deepCopy().also { o -> chiavi.forEach { o.remove(it) } }
private fun JsonObject.con(altro: JsonElement?) = deepCopy().also { o -> altro?.asJsonObject?.entrySet()?.forEach { (k, v) -> o.add(k, v) } }

private fun account(login: String) = dati["account"].asJsonArray.oggetti().first { it["login"].asString == login }

/** Il personaggio {server}/{id} della richiesta, se è dell'account del token. */
private fun personaggio(r: Richiesta): JsonObject {
    val login = r.account()
    val (server, id) = r.parti[r.parti.size - 2] to r.parti.last()
    return dati["personaggi"].asJsonArray.oggetti().firstOrNull {
        it["server"].asString == server && it["id"].asString == id && it["account"].asString == login
    } ?: throw ErroreRest(404, "non_trovato", "Personaggio non trovato")
}

private fun nomeServer(id: String) = dati["server"].asJsonArray.oggetti().first { it["id"].asString == id }["nome"]

fun rotteAccount() = with(ServerRest) {
    rotta("POST", "zefiro/varco") { r ->
        val login = r.corpo["login"]?.asString ?: ""
        val a = dati["account"].asJsonArray.oggetti().firstOrNull { it["login"].asString == login }
        if (a == null || a["password"].asString != r.corpo["password"]?.asString)
            throw ErroreRest(401, "credenziali", "Login o password errati")
        Token.coppia(login)
    }
    rotta("POST", "zefiro/rinnovo") { r ->
        Token.coppia(r.corpo["refresh"]?.asString?.let { Token.rinnova(it) }
            ?: throw ErroreRest(401, "rinnovo", "Sessione scaduta, accedi di nuovo"))
    }
    rotta("GET", "zefiro/whoami") { r ->
        val a = account(r.account())
        val pg = dati["personaggi"].asJsonArray.oggetti().filter { it["account"] == a["login"] }
        mapOf("account" to a.senza("password", "server"), "server" to dati["server"].asJsonArray.oggetti().map { s ->
            s.con(a["server"].asJsonObject[s["id"].asString]).also { o ->
                o.add("personaggi", gson.toJsonTree(pg.filter { it["server"] == s["id"] }.map { it.senza("account") }))
            }
        })
    }
    rotta("GET", "zefiro/scheda/*/*") { r ->
        val p = personaggio(r)
        p.senza("account").con(dati["schede"].asJsonObject["${p["server"].asString}/${p["id"]}"]).also { it.add("server_nome", nomeServer(p["server"].asString)) }
    }
    rotta("GET", "zefiro/inventario/*/*") { r ->
        val p = personaggio(r)
        val o = JsonObject()
        listOf("id", "server", "nome", "livello").forEach { o.add(it, p[it]) }
        o.add("server_nome", nomeServer(p["server"].asString))
        o.con(dati["inventari"].asJsonObject["${p["server"].asString}/${p["id"]}"] ?: JsonObject().apply {
            addProperty("disponibile", false); addProperty("colonne", 5); addProperty("slot_per_pagina", 45)
            add("inventario", JsonArray()); add("equipaggiamento", JsonArray())
        })
    }
}
