package com.bravonor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bravonor.app.api.Aspetto
import com.bravonor.app.api.Render3d
import com.bravonor.app.game.GiocoViewModel
import com.bravonor.app.game.Impostazioni
import com.bravonor.app.ui.Gioco3DScreen
import com.bravonor.app.ui.finestre.LocalStatoTrascinamento

/**
 * Il gioco in 3D: la scena del [vm] (stato e griglia), i tocchi che camminano, bersagliano e
 * raccolgono, i numeri dei danni, il trascinamento in corso; i tasti dell'HUD come in GiocoScreen.
 */
@Composable
fun Scene3DHost(
    vm: GiocoViewModel,
    render3d: Render3d?,
    aspetto: Aspetto?,
    imp: Impostazioni,
    modifier: Modifier = Modifier,
    onEsci: () -> Unit = {},
    onCambiaVista: () -> Unit = {},
    onInventario: (() -> Unit)? = null,
    onOpzioni: (() -> Unit)? = null,
    onPersonaggio: (() -> Unit)? = null,
) {
    val stato by vm.stato.collectAsState()
    val nav by vm.nav.collectAsState()
    Gioco3DScreen(stato, nav, vm::vaiA, remember(vm) { GiocoRaccogli(vm) },
        remember(vm) { GiocoBersaglia(vm) }, onEsci, onCambiaVista, render3d, aspetto, onInventario, onOpzioni,
        onPersonaggio, imp, remember(vm) { GiocoDanniDaMostrare(vm) }, LocalStatoTrascinamento.current, modifier)
}
