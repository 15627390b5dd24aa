package com.bravonor.app.game3d

import com.google.android.filament.MaterialInstance

/** Stato runtime di un emettitore istanziato. */
internal class StatoEmettitore(val spec: EmitterSpec, count: Int) {
    val particelle = Array(count) { Particella() }
    /**
     * Both lateinit arrays must be assigned before they are read, or access throws.
     */
    lateinit var entita: IntArray          // entità delle particelle
    lateinit var materiali: Array<MaterialInstance>
    var residuo = 0f
    var tCiclo = 0f
}
