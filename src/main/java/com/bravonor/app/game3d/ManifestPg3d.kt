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
 * Tabella dei modelli 3D dei PG (manifest.json sul server): corpi per job/armatura/capelli,
 * armi e specular. Riscaricata a ogni caricamento, con fallback alla cache locale se offline.
 */
class ManifestPg3d private constructor(
    private val corpi: JSONObject,    // "job:arm:hair" -> { file, osso, anims }
    private val armi: JSONObject,      // vnum -> { file, anim }
    private val specular: JSONObject,  // vnum(testa) -> livello
) {
    /**
     * vnum item -> livello specular del materiale della testa; 0 se assente o se vnum è 0.
     */
    fun specularDi(vnum: Int): Int {
        // A non-numeric level also reads as 0.
        return if (vnum != 0) specular.optInt(vnum.toString(), 0) else 0
    }

    /**
     * Modello da mostrare, o null se il corpo non è in tabella.
     * Chiavi provate in ordine: job:armatura:capelli → job:armatura:0 → job:0:0.
     */
    fun render3d(
        job: Int,
        armatura: Int,
        capelli: Int,
        arma: Int,
    ): Render3dLocale? {
        // For job 2, armour 11200 and hair 5, the keys tried are "2:11200:5", "2:11200:0" and
        // "2:0:0".
        val corpo = listOf("$job:$armatura:$capelli", "$job:$armatura:0", "$job:0:0")
            .firstNotNullOfOrNull { corpi.optJSONObject(it) }
            ?: return null
        // If the first matching body has an empty "file", the result is null. Less specific keys
        // are not tried after a match.
        val file = corpo.optString("file").ifEmpty { return null }
        // This may be null. The check below then runs over zero entries, so its !! is never
        // evaluated and the animation becomes "general".
        val animiCorpo = corpo.optJSONArray("anims")
        // Weapon 0 means no weapon. A vnum missing from "armi" also gives no weapon URL and the
        // "general" animation.
        val voceArma = arma.takeIf { it != 0 }?.let { armi.optJSONObject(it.toString()) }
        // L'animazione dell'arma vale solo se il corpo la elenca fra le sue; altrimenti "general".
        val anim = voceArma?.optString("anim")
            ?.takeIf { a -> (0 until (animiCorpo?.length() ?: 0)).any { animiCorpo!!.optString(it) == a } }
            ?: "general"
        return Render3dLocale(
            corpoUrl = "/static/pg3d/$file",
            ossoArma = corpo.optString("osso").ifEmpty { null },
            anim = anim,
            armaUrl = voceArma?.optString("file")?.ifEmpty { null }?.let { "/static/pg3d/$it" },
        )
    }

    companion object {
        private const val URL = "/static/pg3d/manifest.json"
        private val http = OkHttpClient()

        // Offline → l'ultima copia in cache.
        suspend fun carica(ctx: Context): ManifestPg3d? = withContext(Dispatchers.IO) {
            val f = File(ctx.cacheDir, "pg3d/manifest.json")
            // The download is always tried first, and the cached copy is read only when it fails.
            val js = scarica(f) ?: (if (f.exists()) f.readText() else null) ?: return@withContext null
            try {
                // Missing sections become empty objects, so a manifest lacking "armi" still
                // renders bodies without weapons.
                val o = JSONObject(js)
                ManifestPg3d(
                    corpi = o.optJSONObject("corpi") ?: JSONObject(),
                    armi = o.optJSONObject("armi") ?: JSONObject(),
                    specular = o.optJSONObject("specular") ?: JSONObject(),
                )
            } catch (e: Exception) { null }
        }

        private fun scarica(dove: File): String? {
            val r = try {
                // Riscaricato sempre (niente TTL).
                http.newCall(Request.Builder().url(suServer("https://game.example$URL")).build()).execute()
            } catch (e: Exception) { return null }
            return try {
                r.use { resp ->
                    val s = if (resp.isSuccessful) resp.body?.string() else null
                    // A successful body overwrites the cache for later offline loads.
                    if (s != null) { dove.parentFile?.mkdirs(); dove.writeText(s) }
                    s
                }
            } catch (e: Exception) { null }
        }
    }
}
