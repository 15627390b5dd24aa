/*
 * Exposes interface preferences as Compose-observable properties backed by the plain
 * "impostazioni_gioco" SharedPreferences. Each property delegates to an object built by preferenza
 * or preferenzaFloat. That object loads the stored value once into a mutableStateOf, serves reads
 * from that state, and on writes updates the state before saving with apply.
 */
package com.bravonor.app.game

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.reflect.KProperty

/**
 * Le preferenze del gioco. Persistenti, lette e scritte nel SharedPreferences in chiaro
 * (non sono segreti, sono preferenze di interfaccia).
 *
 * Ogni preferenza è un MutableState, così Compose si ricompone quando cambia.
 */
class Impostazioni(context: Context) {

    /**
     * Must stay above the delegated properties, because each delegate reads prefs while it is
     * created, in declaration order.
     */
    private val prefs = context.getSharedPreferences("impostazioni_gioco", Context.MODE_PRIVATE)

    var nomi by preferenza("nomi", default = true)
    var karma by preferenza("karma", default = true)
    var diagnostica by preferenza("diagnostica", default = false)
    var scintille by preferenza("scintille", default = true)
    var edifici by preferenza("edifici", default = true)
    var alberi by preferenza("alberi", default = true)
    var ombre by preferenza("ombre", default = true)
    var polvere by preferenza("polvere", default = true)
    var nebbia by preferenza("nebbia", default = true)

    var attaccoSuSelezione by preferenza("attacco_su_selezione", default = true)

    /** Scala delle finestre, limitata a [SCALA_MIN]..[SCALA_MAX]. */
    var scalaFinestre by preferenzaFloat("scala_finestre", default = 0.74f)

    /**
     * The setter clamps before storing, so 1.3f becomes 1.00f and 0.2f becomes 0.45f in both the
     * state and the file.
     */
    private fun preferenzaFloat(chiave: String, default: Float) = object {
        private var stato by mutableStateOf(prefs.getFloat(chiave, default))
        operator fun getValue(thisRef: Any?, property: KProperty<*>): Float = stato
        operator fun setValue(thisRef: Any?, property: KProperty<*>, v: Float) {
            stato = v.coerceIn(SCALA_MIN, SCALA_MAX)
            prefs.edit().putFloat(chiave, stato).apply()
        }
    }

    /**
     * Writing the state first lets composables see the change at once; apply then writes to disk
     * asynchronously.
     */
    private fun preferenza(chiave: String, default: Boolean) = object {
        private var stato by mutableStateOf(prefs.getBoolean(chiave, default))
        operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = stato
        operator fun setValue(thisRef: Any?, property: KProperty<*>, v: Boolean) {
            stato = v
            prefs.edit().putBoolean(chiave, v).apply()
        }
    }

    companion object {
        /** Limiti della scala delle finestre. */
        const val SCALA_MIN = 0.45f
        const val SCALA_MAX = 1.00f
    }
}
