package com.bravonor.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChanged
import com.bravonor.app.game.StatoGioco
import com.bravonor.app.game3d.ScenaGioco
import kotlin.math.abs

/**
 * Gesti sulla scena 3D: un dito oltre la soglia ruota l'azimut, due dita cambiano
 * ampiezza e inclinazione. Un tocco fermo e non consumato raccoglie l'oggetto o
 * bersaglia ciò che è sotto il dito, altrimenti passa il punto a mandaA.
 */
internal suspend fun AwaitPointerEventScope.gioco3DScreenGesture(
    soglia: Float,
    ampiezza: MutableFloatState,
    inclinazione: MutableFloatState,
    azimut: MutableFloatState,
    statoOra: State<StatoGioco>,
    scenaViva: MutableState<ScenaGioco>,
    toccoOra: State<(Float, Float) -> Unit>,
    raccogliOra: State<(Int) -> Unit>,
    bersagliaOra: State<(Int) -> Unit>,
) {
    // Waits for the down even if another handler consumed it. That case is recorded in preso and
    // suppresses the tap at the end.
    val radice = awaitFirstDown(requireUnconsumed = false)
    var preso = radice.isConsumed
    var dist = 0f
    var moto = 0f
    var passi = false
    var evento = awaitPointerEvent(PointerEventPass.Main)
    while (true) {
        if (evento.changes.any { event -> event.isConsumed }) {
            preso = true
        }
        val vivi = evento.changes.filter { c -> c.pressed }
        if (vivi.isEmpty()) break
        if (vivi.size >= 2) {
            val d0 = (vivi[0].position - vivi[1].position).getDistance()
            val m0 = (vivi[0].position.y + vivi[1].position.y) / 2f
            val m1 = (vivi[0].previousPosition.y + vivi[1].previousPosition.y) / 2f
            // dist is 0 on the first two-finger frame, so zoom starts on the next one. Spreading
            // from 100 to 200 px halves ampiezza, e.g. 3000 to 1500, kept within 600..9000.
            if (dist > 0f && d0 > 0f) {
                ampiezza.floatValue = (ampiezza.floatValue / (d0 / dist)).coerceIn(600f, 9_000f)
            }
            if (abs(m0 - m1) > 0f) inclinazione.floatValue = (inclinazione.floatValue + (m0 - m1) * 0.5f).coerceIn(ScenaGioco.INCLINAZIONE_MINIMA, ScenaGioco.INCLINAZIONE_MASSIMA)
            vivi.forEach { change -> change.consume() }
            dist = d0
            // Stays set for the rest of the gesture, blocking rotation and the tap even after one
            // finger lifts.
            passi = true
        } else {
            val c = vivi[0]
            val dx = c.position.x - c.previousPosition.x
            val dy = c.position.y - c.previousPosition.y
            moto = moto + (abs(dx) + abs(dy))
            // Rotation starts only once summed travel exceeds soglia. A 20 px move right then
            // lowers azimut by 10.
            if (!passi && moto > soglia) {
                azimut.floatValue = azimut.floatValue - dx * 0.5f
                if (c.positionChanged()) c.consume()
            }
            dist = 0f
        }
        evento = awaitPointerEvent(PointerEventPass.Main)
    }
    if (!passi && moto <= soglia && !preso) {
        val gioco = statoOra.value
        val scena = scenaViva.value
        // Picks at the first down position, not where the finger lifted.
        val colpito = pickPiuVicino(scena, gioco, radice.position)
        if (colpito == null) {
            mandaA(scena, radice.position, toccoOra.value)
        } else if (colpito.oggetto) {
            raccogliOra.value.invoke(colpito.vid)
        } else {
            bersagliaOra.value.invoke(colpito.vid)
        }
    }
}
