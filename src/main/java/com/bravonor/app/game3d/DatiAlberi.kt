package com.bravonor.app.game3d

import android.content.Context

import com.google.gson.Gson

/**
 * Nomi dei modelli + posizioni degli alberi di una mappa
 * (`assets/mappe/<mappa>_alberi.json`, opzionale).
 *
 * `da` restituisce null se l'asset manca, non si legge o ha liste vuote.
 */
data class DatiAlberi(val modelli: List<String> = emptyList(), val posati: List<FloatArray> = emptyList()) {
    companion object {
        /**
         * A missing asset or malformed JSON throws, and the exception becomes null.
         */
        fun da(ctx: Context, mappa: String): DatiAlberi? = try {
            val json = ctx.assets.open("mappe/${mappa}_alberi.json")
                .use { it.readBytes().toString(Charsets.UTF_8) }
            val dati = Gson().fromJson(json, DatiAlberi::class.java)
            // fromJson returns null on empty input, and a field that is absent keeps its empty
            // default, so both cases return null.
            dati?.takeIf { it.modelli.isNotEmpty() && it.posati.isNotEmpty() }
        } catch (_: Exception) { null }
    }
}
