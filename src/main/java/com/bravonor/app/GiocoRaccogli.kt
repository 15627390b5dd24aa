package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel

/**
 * Riferimento a [GiocoViewModel.raccogli] come funzione `(Int) -> Unit`.
 */
internal class GiocoRaccogli(private val vm: GiocoViewModel) : (Int) -> Unit {
    /**
     * Forwards vid to vm.raccogli; the block body discards any return value.
     */
    override fun invoke(vid: Int) { vm.raccogli(vid) }
}
