package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import com.bravonor.game.world.Danno

/**
 * Riferimento a [GiocoViewModel.danniDaMostrare]: restituisce i danni
 * da mostrare nella scena.
 */
internal class GiocoDanniDaMostrare(private val vm: GiocoViewModel) : () -> List<Danno> {
    /**
     * Each call asks vm again; the list is not cached here.
     */
    override fun invoke(): List<Danno> = vm.danniDaMostrare()
}
