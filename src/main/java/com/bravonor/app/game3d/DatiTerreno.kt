package com.bravonor.app.game3d

import android.content.Context
import com.google.gson.Gson

/**
 * Dati dell'atlante tessere del terreno di una mappa.
 * [texture] = numero di tessere (0 = non valido); [periodoU]/[periodoV] devono avere
 * almeno [texture] elementi.
 */
data class DatiTerreno(
    val mappa: String,
    val texture: Int,
    val lato: Int,
    val tessereX: Int,
    val tessereY: Int,
    val unitaPerTessera: Int,
    val periodoU: FloatArray,
    val periodoV: FloatArray,
) {
    // Forma del JSON letto da Gson, con i valori predefiniti per i campi mancanti.
    private data class Grezzo(
        val texture: Int = 0,
        val lato: Int = 256,
        val tessereX: Int = 0,
        val tessereY: Int = 0,
        val unitaPerTessera: Int = 100,
        val periodoU: FloatArray = FloatArray(0),
        val periodoV: FloatArray = FloatArray(0),
    )

    companion object {
        /** Carica `assets/mappe/<mappa>_terreno.json`; null se mancante/corrotto. */
        fun da(ctx: Context, mappa: String): DatiTerreno? = try {
            val json = ctx.assets.open("mappe/${mappa}_terreno.json")
                .use { it.readBytes().toString(Charsets.UTF_8) }
            // Grezzo gives every field a default, so fields missing from the JSON keep those
            // values. An empty file yields null, and reading g.texture then throws, which also
            // ends in null.
            val g = Gson().fromJson(json, Grezzo::class.java)
            // Only data with texture > 0 and both period arrays at least texture long is returned,
            // so indices 0 until texture are valid in both.
            DatiTerreno(mappa, g.texture, g.lato, g.tessereX, g.tessereY,
                g.unitaPerTessera, g.periodoU, g.periodoV)
                .takeIf { it.texture > 0 && it.periodoU.size >= it.texture && it.periodoV.size >= it.texture }
        } catch (e: Exception) { null }
    }
}
