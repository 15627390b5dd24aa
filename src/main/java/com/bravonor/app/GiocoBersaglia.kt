package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel

/**
 * Riferimento a [GiocoViewModel.bersaglia] come funzione `(Int) -> Unit`.
 */
internal class GiocoBersaglia(private val vm: GiocoViewModel) : (Int) -> Unit {
    /**
     * Forwards each call to vm.bersaglia, passing vid through unchanged.
     */
    override fun invoke(vid: Int) = vm.bersaglia(vid)
}
