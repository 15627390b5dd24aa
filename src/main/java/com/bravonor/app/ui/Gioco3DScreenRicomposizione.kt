package com.bravonor.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.bravonor.app.api.Aspetto
import com.bravonor.app.api.Render3d
import com.bravonor.app.game.Impostazioni
import com.bravonor.app.game.StatoGioco
import com.bravonor.app.ui.finestre.StatoTrascinamento
import com.bravonor.game.world.NavGrid

/** Ricompone Gioco3DScreen con gli stessi argomenti, il Composer e i flag ricevuti. */
class Gioco3DScreenRicomposizione(
    private val statoGioco: StatoGioco,
    private val navGrid: NavGrid,
    private val function2: (Any, Any) -> Unit,
    private val function1A: (Any) -> Unit,
    private val function1B: (Any) -> Unit,
    private val function0A: () -> Unit,
    private val function0B: () -> Unit,
    private val render3d: Render3d,
    private val aspetto: Aspetto,
    private val function0C: () -> Unit,
    private val function0D: () -> Unit,
    private val function0E: () -> Unit,
    private val impostazioni: Impostazioni,
    private val function0F: () -> Unit,
    private val trascinamento: StatoTrascinamento,
    private val modifier: Modifier,
    private val m0: Int,
    private val m1: Int,
    private val m2: Int,
) : (Composer, Int) -> Unit {
    /**
     * Argument order must match ricomponiGioco3DScreen exactly. The six () -> Unit callbacks and
     * m0..m2 share types, so a swap compiles silently. m0, m1, m2 and i are passed through
     * unchanged.
     */
    public override fun invoke(composer: Composer, i: Int) = ricomponiGioco3DScreen(statoGioco,
            navGrid, function2, function1A, function1B, function0A, function0B, render3d, aspetto,
            function0C, function0D, function0E, impostazioni, function0F, trascinamento, modifier, m0,
            m1, m2, composer, i)
}
