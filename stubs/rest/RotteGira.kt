// Stand-in for the game's REST API, bonus-spin part ("gira"): apri, tira, chiudi over the bags of
// stubs/rest/dati.json. A stone is a bag item with apre_gira; an item with bonuses can be spun. A spin
// spends a stone and draws new bonuses from the pool below; errors in the form the app reads.
package com.bravonor.stubs.rest

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Una gira aperta: personaggio ("server/id"), casella della pietra, scadenza, ultimo giro e ultima risposta. */
class Gira(val pg: String, val pietraPos: Int, val scadenza: Long, var ultimo: Long = 0, var risposta: Pair<String?, Any>? = null)

val gire = ConcurrentHashMap<String, Gira>()

private const val DURATA_MS = 10 * 60_000L
private const val ATTESA_MS = 1000L

/** Bonus estraibili: testo con il valore al posto di %d, valori possibili. */
private val POOL = listOf(
    "Forza +%d" to 2..12, "Vitalità +%d" to 2..12, "Destrezza +%d" to 2..12, "Intelligenza +%d" to 2..12,
    "Velocità d'attacco +%d%%" to 1..8, "Danno medio +%d%%" to 2..15, "Danno critico +%d%%" to 1..10,
    "Difesa -%d" to 5..30, "Resistenza alla spada +%d%%" to 1..15,
)

private fun JsonArray.oggetti() = map { it.asJsonObject }

/** La borsa del personaggio {server}/{id} della richiesta, se è dell'account del token. */
private fun borsa(r: Richiesta): JsonArray {
    val login = r.account()
    val (server, id) = r.parti[2] to r.parti[3]
    dati["personaggi"].asJsonArray.oggetti().firstOrNull {
        it["server"].asString == server && it["id"].asString == id && it["account"].asString == login
    } ?: throw ErroreRest(404, "non_trovato", "Personaggio non trovato")
    return dati["inventari"].asJsonObject["$server/$id"]?.asJsonObject?.get("inventario")?.asJsonArray ?: JsonArray()
}

private fun JsonArray.casella(pos: Int?) = oggetti().firstOrNull { it["pos"].asInt == pos }

fun rotteGira() = with(ServerRest) {
    rotta("POST", "zefiro/gira/*/*/apri") { r ->
        val borsa = borsa(r)
        val pos = r.corpo["pietra_pos"]?.asInt
        val pietra = borsa.casella(pos)?.takeIf { it["apre_gira"]?.asBoolean == true }
            ?: throw ErroreRest(400, "pietra", "In quella casella non c'è una pietra")
        val sessione = UUID.randomUUID().toString()
        val g = Gira("${r.parti[2]}/${r.parti[3]}", pos!!, System.currentTimeMillis() + DURATA_MS)
        gire[sessione] = g
        mapOf("sessione" to sessione, "scadenza" to g.scadenza,
            "pietra" to mapOf("vnum" to pietra["vnum"], "count" to pietra["count"], "nome" to pietra["nome"]),
            "girabili" to borsa.oggetti().filter { it.has("bonus") })
    }
    rotta("POST", "zefiro/gira/*/*/tira") { r ->
        val borsa = borsa(r)
        val ora = System.currentTimeMillis()
        val g = gire[r.corpo["sessione"]?.asString]?.takeIf { it.pg == "${r.parti[2]}/${r.parti[3]}" && it.scadenza > ora }
            ?: throw ErroreRest(410, "sessione_scaduta", "La gira è scaduta: riaprila dall'inventario")
        synchronized(g) {
            // Lo stesso tentativo ripetuto (dopo un errore di rete) riceve la stessa risposta, senza un'altra pietra.
            val id = r.corpo["richiesta_id"]?.asString
            g.risposta?.takeIf { id != null && it.first == id }?.let { return@rotta it.second }
            val item = borsa.casella(r.corpo["item_pos"]?.asInt)?.takeIf { it.has("bonus") }
                ?: throw ErroreRest(409, "oggetto_cambiato", "L'oggetto non è più lì: riapri la gira")
            val pietra = borsa.casella(g.pietraPos)?.takeIf { it["apre_gira"]?.asBoolean == true && it["count"].asInt > 0 }
                ?: throw ErroreRest(409, "pietre_finite", "Non hai più pietre")
            if (ora - g.ultimo < ATTESA_MS) throw ErroreRest(429, "cooldown", "Aspetta un attimo prima di girare ancora")
            g.ultimo = ora
            pietra.addProperty("count", pietra["count"].asInt - 1)
            val nuovi = POOL.shuffled().take(item["bonus"].asJsonArray.size().coerceIn(1, POOL.size)).map { (testo, valori) ->
                mapOf("testo" to testo.format(valori.random()), "pct" to testo.endsWith("%%"))
            }
            item.add("bonus", gson.toJsonTree(nuovi))
            mapOf("bonus" to nuovi, "pietre_rimaste" to pietra["count"].asInt).also { g.risposta = id to it }
        }
    }
    rotta("POST", "zefiro/gira/*/*/chiudi") { r ->
        borsa(r)
        gire.remove(r.corpo["sessione"]?.asString)
        null
    }
}
