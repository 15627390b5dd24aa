/*
 * Holds every state holder of the spin screen and, when invoked with an item chosen, marks a spin
 * as running, clears the warning and launches eseguiTiro on the given scope with all that state.
 * Being a () -> Unit, it can be passed straight to any click parameter.
 */
package com.bravonor.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.bravonor.app.api.BonusRiga
import com.bravonor.app.api.ZefiroService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AvviaTiro(
    private val scope: CoroutineScope,
    private val scelto: MutableState<Int?>,
    private val bonus: MutableState<List<BonusRiga>>,
    private val precedenti: MutableState<List<String>>,
    private val prontoDa: MutableLongState,
    private val inCorso: MutableState<Boolean>,
    private val service: ZefiroService,
    private val server: String,
    private val pgId: Int,
    private val avviso: MutableState<String?>,
    private val f: FaseGira.Aperta,
    private val fase: MutableState<FaseGira>,
    private val girata: MutableIntState,
    private val pietreRimaste: MutableIntState,
    private val idTentativo: MutableState<String>,
) : () -> Unit {
    /**
     * Each call starts one spin (eseguiTiro) on the chosen item and clears the last warning.
     */
    override fun invoke() {
        // With no item chosen the call does nothing: no flag is set, no warning is cleared and no
        // coroutine starts.
        val pos = scelto.value ?: return
        // Set before launching so the running state is visible at once; EsitoContent disables its
        // button and shows "…" while this is true.
        inCorso.value = true
        avviso.value = null
        // The spin runs asynchronously, so invoke returns before eseguiTiro finishes.
        scope.launch { eseguiTiro(service, server, pgId, f, pos, idTentativo, bonus, precedenti, pietreRimaste, girata, prontoDa, avviso, fase, inCorso) }
    }
}
