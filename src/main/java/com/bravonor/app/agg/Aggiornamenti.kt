package com.bravonor.app.agg

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.bravonor.app.api.SITO
import com.bravonor.app.api.messaggioErrore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Il documento della versione sul sito: `{versionCode, versionName, minimo, note, apk}`.
 * `minimo` e' il versionCode piu' basso che riesce ancora a collegarsi; `apk` il pacchetto, anche relativo al sito.
 */
private const val DOCUMENTO_VERSIONE = "/app/versione.json"

private val httpAgg = OkHttpClient()

/** La versione offerta dal sito, gia' confrontata con quella installata. */
class VersioneRemota(val versionName: String, val obbligatorio: Boolean, val note: String, val url: String)

object Aggiornamenti {
    /** La versione remota se e' piu' nuova di quella installata; null altrimenti o se il sito non risponde. */
    suspend fun controlla(context: Context): VersioneRemota? = withContext(Dispatchers.IO) {
        try {
            val doc = httpAgg.newCall(Request.Builder().url("$SITO$DOCUMENTO_VERSIONE").build()).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                JSONObject(r.body!!.string())
            }
            val installata = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            )
            if (doc.getLong("versionCode") <= installata) null
            else VersioneRemota(
                doc.getString("versionName"),
                installata < doc.optLong("minimo"),
                doc.optString("note"),
                SITO.toHttpUrl().resolve(doc.getString("apk")).toString()
            )
        } catch (_: Exception) {
            null
        }
    }

    /** Android chiede il permesso "installa da questa origine" a ogni app che installa pacchetti. */
    fun puoInstallare(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun apriImpostazioniInstallazione(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        )
    }
}

/**
 * Scarica il pacchetto in cache/agg (la cartella di res/xml/percorsi_aggiornamenti) e lo passa
 * all'installatore di Android con l'URI del FileProvider.
 */
suspend fun avviaScaricamento(
    context: Context,
    versione: VersioneRemota,
    onProgresso: (Float) -> Unit,
    onInCorso: (Boolean) -> Unit,
    onErrore: (String?) -> Unit
) {
    try {
        val file = withContext(Dispatchers.IO) {
            val file = File(context.cacheDir, "agg/aggiornamento.apk").apply { parentFile!!.mkdirs() }
            httpAgg.newCall(Request.Builder().url(versione.url).build()).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                val totale = r.body!!.contentLength()
                r.body!!.byteStream().use { ingresso ->
                    file.outputStream().use { uscita ->
                        val buffer = ByteArray(64 * 1024)
                        var letti = 0L
                        while (true) {
                            val n = ingresso.read(buffer)
                            if (n < 0) break
                            uscita.write(buffer, 0, n)
                            letti += n
                            if (totale > 0) onProgresso(letti.toFloat() / totale)
                        }
                    }
                }
            }
            file
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.aggiornamenti", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    } catch (e: IOException) {
        onErrore(messaggioErrore(e))
    } finally {
        onInCorso(false)
    }
}
