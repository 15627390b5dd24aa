package com.bravonor.app.ui

import com.bravonor.app.R

/**
 * Le 5 icone della barra naturale (HUD) del gioco, ciascuna col suo stato "premuto".
 */
object IconeHud {
    /**
     * Each pair holds the normal image first, then the pressed one.
     */
    val personaggio = R.drawable.hud_personaggio to R.drawable.hud_personaggio_giu
    val inventario = R.drawable.hud_inventario to R.drawable.hud_inventario_giu
    val amici = R.drawable.hud_amici to R.drawable.hud_amici_giu
    val opzioni = R.drawable.hud_opzioni to R.drawable.hud_opzioni_giu
    val mappa = R.drawable.hud_mappa to R.drawable.hud_mappa_giu
}
