package com.bravonor.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.bravonor.app.api.BonusRiga
import com.bravonor.app.api.ZefiroService

import kotlinx.coroutines.CoroutineScope

/**
 * Bundles every state and dependency the spin needs so the click handler can be passed as a plain
 * () -> Unit.
 */
class GiraBonusLambda11(
    private val scope: CoroutineScope,
    private val scelto: MutableState<Int?>,
    private val bonus: MutableState<List<BonusRiga>>,
    private val precedenti: MutableState<List<String>>,
    private val restaMs: MutableLongState,
    private val inCorso: MutableState<Boolean>,
    private val service: ZefiroService,
    private val token: String,
    private val pietreIniziali: Int,
    private val avviso: MutableState<String?>,
    private val dettaglio: MutableState<DettaglioOggetto?>,
    private val mostra: MutableState<Boolean>,
    private val girata: MutableIntState,
    private val pietreRimaste: MutableIntState,
    private val ultimo: MutableLongState,
) : () -> Unit {
    /**
     * Each call forwards the captured values unchanged to giraLambda11.
     */
    override fun invoke() { giraLambda11(scope, scelto, bonus, precedenti, restaMs, inCorso, service, token, pietreIniziali, avviso, dettaglio, mostra, girata, pietreRimaste, ultimo) }
}
