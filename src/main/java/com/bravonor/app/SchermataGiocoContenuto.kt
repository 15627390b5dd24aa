/*
 * Renders the game screen by choosing the 3D or the 2D view from a boolean state, then draws the
 * game windows on top inside a UI-scaling wrapper. Both views get the same state snapshots and
 * callbacks. These callbacks flip shared MutableState flags to open the inventory, settings and
 * character windows. The inventory flag is also handed to the windows as a holder, so they can
 * read and reset it. The private helpers at the end each read or write one state value.
 */
package com.bravonor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.bravonor.app.api.Aspetto
import com.bravonor.app.api.Render3d
import com.bravonor.app.game.GiocoViewModel
import com.bravonor.app.game.Impostazioni
import com.bravonor.app.game.MappaMuri
import com.bravonor.app.game.StatoGioco
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.app.ui.Gioco3DScreen
import com.bravonor.app.ui.GiocoScreen
import com.bravonor.app.ui.finestre.AzioniOggetti
import com.bravonor.app.ui.finestre.ConScalaUi
import com.bravonor.app.ui.finestre.StatoTrascinamento
import com.bravonor.game.world.NavGrid

/**
 * Sceglie tra il gioco 3D e quello 2D secondo [in3dState].
 * Le finestre, in scala UI, si sovrappongono in entrambi i casi.
 */
@Composable
internal fun SchermataGiocoContenuto(
    vm: GiocoViewModel,
    esci: () -> Unit,
    in3dState: MutableState<Boolean>,
    render3d: Render3d?,
    aspetto: Aspetto?,
    imp: Impostazioni,
    dnd: StatoTrascinamento,
    statoState: State<StatoGioco>,
    navState: State<NavGrid?>,
    inventarioGiocoApertoState: MutableState<Boolean>,
    impostazioniApertoState: MutableState<Boolean>,
    personaggioApertoState: MutableState<Boolean>,
    muriState: State<MappaMuri?>,
    azioni: AzioniOggetti,
    catalogoState: State<ManifestItem?>,
) {
    // Reading the toggle here recomposes the screen when it changes. The 3D view's callback sets
    // it false and the 2D view's callback sets it true.
    if (leggiIn3d(in3dState)) {
        // The wrapper objects are remembered per view model, so the same instances survive
        // recompositions and are rebuilt only when vm changes.
        Gioco3DScreen(
            leggiStato(statoState),
            leggiNav(navState),
            vm::vaiA,
            remember(vm) { GiocoRaccogli(vm) },
            remember(vm) { GiocoBersaglia(vm) },
            esci,
            { impostaIn3d(in3dState, false) },
            render3d,
            aspetto,
            { impostaInventarioGiocoAperto(inventarioGiocoApertoState, true) },
            { impostaImpostazioniAperte(impostazioniApertoState, true) },
            { impostaPersonaggioAperto(personaggioApertoState, true) },
            imp,
            remember(vm) { GiocoDanniDaMostrare(vm) },
            dnd,
        )
    } else {
        // The 2D view receives a remembered vaiA reference, while the 3D view gets vm::vaiA
        // created on each recomposition.
        val vaiA = remember(vm) { schermataGiocoVaiA(vm) }
        GiocoScreen(
            leggiStato(statoState),
            vaiA,
            esci,
            vm::bersaglia,
            vm::raccogli,
            { impostaIn3d(in3dState, true) },
            muri = leggiMuri(muriState),
            onOpzioni = { impostaImpostazioniAperte(impostazioniApertoState, true) },
            onPersonaggio = { impostaPersonaggioAperto(personaggioApertoState, true) },
            diagnostica = imp.diagnostica,
            onInventario = { impostaInventarioGiocoAperto(inventarioGiocoApertoState, true) })
    }
    // This is composed after either view, so the windows draw above it, scaled by the settings
    // value.
    ConScalaUi(imp.scalaFinestre) {
        // catalogoState is read inline here, while the inventory flag is passed as its mutable
        // holder rather than its current value.
        FinestreGioco(
            vm, azioni, leggiStato(statoState), catalogoState.value,
            inventarioGiocoApertoState,
        )
    }
}

/**
 * A read through these helpers during composition subscribes the caller to that state.
 */
private fun leggiIn3d(in3dState: State<Boolean>) = in3dState.value

private fun leggiMuri(muriState: State<MappaMuri?>) = muriState.value

private fun leggiNav(navState: State<NavGrid?>) = navState.value

private fun leggiStato(statoState: State<StatoGioco>) = statoState.value

/**
 * These setters are only called from event lambdas, never during composition itself.
 */
private fun impostaIn3d(in3dState: MutableState<Boolean>, value: Boolean) { in3dState.value = value }

private fun impostaInventarioGiocoAperto(inventarioGiocoApertoState: MutableState<Boolean>, value: Boolean) { inventarioGiocoApertoState.value = value }

private fun impostaImpostazioniAperte(impostazioniApertoState: MutableState<Boolean>, value: Boolean) { impostazioniApertoState.value = value }

private fun impostaPersonaggioAperto(personaggioApertoState: MutableState<Boolean>, value: Boolean) { personaggioApertoState.value = value }
