package com.bravonor.app.game3d

import com.bravonor.app.api.suServer
import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * TABELLA ITEM (item_meta.json): cache locale valida 24h, con fallback alla cache se il server
 * non risponde. Espone da ogni voce: nome, percorso dell'icona da server e l'ingombro.
 */
class ManifestItem private constructor(private val voci: JSONObject) {

    /** Dettaglio di una voce item_meta (null se il vnum non è in tabella): nome, percorso icona,
     * size, tipo, applies, valori, limiti. */
    fun voce(vnum: Int): VoceItem? {
        // Keys are the decimal string of the vnum, so 42 looks up "42".
        val o = voci.optJSONObject(vnum.toString()) ?: return null
        return VoceItem(
            nome = o.optString("nome", ""),
            icona = if (o.isNull("icona")) "" else percorsoIcona(o.optInt("icona")),
            ingombro = o.optInt("size", 1).coerceIn(1, 3),
            tipo = o.optString("tipo", ""),
            applies = coppie(o.optJSONArray("applies")),
            valori = interi(o.optJSONArray("valori")),
            limiti = limiti(o.optJSONArray("limiti")),
        )
    }

    /** Nome dell'item lato server, fallback a "#vnum" se non è in tabella o il nome è vuoto. */
    fun nome(vnum: Int): String = voce(vnum)?.nome?.takeIf { it.isNotEmpty() } ?: "#$vnum"

    /** Quanti slot occupa l'item (1..3); 1 se non è in tabella. */
    fun ingombro(vnum: Int): Int = voce(vnum)?.ingombro ?: 1

    /** Percorso dell'icona item (.png) sul server; vuoto se il numero non è positivo. */
    private fun percorsoIcona(n: Int): String =
        if (n <= 0) "" else "$ICONE/${n.toString().padStart(5, '0')}.png"

    private fun coppie(a: JSONArray?): List<IntArray> {
        if (a == null) return emptyList()
        val out = ArrayList<IntArray>(a.length())
        for (i in 0 until a.length()) {
            // Entries that are not arrays or have fewer than two elements are skipped. Elements
            // past the second are ignored.
            val p = a.optJSONArray(i) ?: continue
            if (p.length() >= 2) out.add(intArrayOf(p.optInt(0), p.optInt(1)))
        }
        return out
    }

    private fun interi(a: JSONArray?): IntArray {
        if (a == null) return IntArray(0)
        // Non-numeric elements become 0, so the array length always matches the JSON array.
        return IntArray(a.length()) { a.optInt(it) }
    }

    private fun limiti(a: JSONArray?): List<Pair<String, Int>> {
        if (a == null) return emptyList()
        val out = ArrayList<Pair<String, Int>>(a.length())
        for (i in 0 until a.length()) {
            val p = a.optJSONArray(i) ?: continue
            if (p.length() >= 2) out.add(p.optString(0) to p.optInt(1))
        }
        return out
    }

    companion object {
        private const val URL = "/static/iteminv/item_meta.json"
        private const val ICONE = "/static/icons/item"
        private const val VALIDITA_MS = 24L * 3600L * 1000L
        private val http = OkHttpClient()

        suspend fun carica(ctx: Context): ManifestItem? = withContext(Dispatchers.IO) {
            val f = File(ctx.cacheDir, "pg3d/item_meta.json")
            // A cached copy younger than 24 hours (VALIDITA_MS = 24 × 3600 × 1000 = 86,400,000 ms)
            // is used without touching the network.
            val fresco = if (f.exists() && System.currentTimeMillis() - f.lastModified() < VALIDITA_MS) f.readText() else null
            // The order is fresh cache, then a download that rewrites the file, then the expired
            // cache as a last resort. The result is null only when all three fail.
            val js = fresco ?: scarica(f) ?: (if (f.exists()) f.readText() else null) ?: return@withContext null
            // Malformed JSON yields null rather than a partial table. A missing "voci" gives an
            // empty table, so every lookup returns null.
            try {
                // Indice "voci" per vnum.
                ManifestItem(JSONObject(js).optJSONObject("voci") ?: JSONObject())
            } catch (e: Exception) { null }
        }

        private fun scarica(dove: File): String? {
            val r = try { http.newCall(Request.Builder().url(suServer("https://game.example$URL")).build()).execute() } catch (e: Exception) { return null }
            return try {
                r.use {
                    // A non-2xx status or a missing body yields null and leaves the cached file as
                    // it was.
                    val s = if (it.isSuccessful) it.body?.string() else null
                    if (s != null) {
                        dove.parentFile?.mkdirs()
                        // Rewriting the file also refreshes its modification time, which restarts
                        // the 24-hour window.
                        dove.writeText(s)
                    }
                    s
                }
            } catch (e: Exception) { null }
        }
    }
}
