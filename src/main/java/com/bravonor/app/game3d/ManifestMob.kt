package com.bravonor.app.game3d

import com.bravonor.app.api.suServer
import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * TABELLA MOB `pg3d/manifest_mob.json`: mappa vnum -> { file, alto }. Riscaricata a ogni
 * caricamento, con fallback alla cache locale se offline.
 */
class ManifestMob private constructor(private val mob: JSONObject) {

    /** Modello di un vnum (file + alto), o null se non è in tabella. */
    fun modello(vnum: Int): VoceMob? {
        val e = mob.optJSONObject(vnum.toString()) ?: return null
        val file = e.optString("file")
        // An entry with a missing or empty "file" counts as not in the table.
        if (file.isEmpty()) return null
        return VoceMob(
            url = "/static/pg3d/$file",
            alto = e.optDouble("alto", 0.0).toFloat(),
        )
    }

    companion object {
        private const val URL = "/static/pg3d/manifest_mob.json"
        private val http = OkHttpClient()

        /**
         * Se il server non risponde usa la cache locale invece di scartare il dato.
         */
        suspend fun carica(ctx: Context): ManifestMob? = withContext(Dispatchers.IO) {
            val f = File(ctx.cacheDir, "pg3d/manifest_mob.json")
            // The download is always tried first. The cache is read only when it fails, and the
            // result is null only if neither exists.
            val js = scarica(f) ?: (if (f.exists()) f.readText() else null) ?: return@withContext null
            // Invalid JSON returns null. A missing "mob" gives an empty table where every vnum
            // returns null.
            try { ManifestMob(JSONObject(js).optJSONObject("mob") ?: JSONObject()) } catch (e: Exception) { null }
        }

        private fun scarica(dove: File): String? {
            val r = try {
                // La tabella viene sempre riscaricata; offline resta la cache.
                http.newCall(Request.Builder().url(suServer("https://game.example$URL")).build()).execute()
            } catch (e: Exception) { return null }
            return try {
                r.use { resp ->
                    val s = if (resp.isSuccessful) resp.body?.string() else null
                    // A successful body replaces the cache, so the next offline load sees this
                    // copy.
                    if (s != null) { dove.parentFile?.mkdirs(); dove.writeText(s) }
                    s
                }
            } catch (e: Exception) { null }
        }
    }
}
