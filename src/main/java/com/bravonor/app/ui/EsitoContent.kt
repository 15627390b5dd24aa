/*
 * Draws the spin controls: an optional warning row, the spin button and a footnote about remaining
 * stones. Label, enabled state and progress are all read from the shared states inCorso, restaMs,
 * girata and pietreRimaste, so the button recomposes as a spin or the wait between spins advances;
 * a click calls tira.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EsitoContent(
    private val tira: () -> Unit,
    private val avviso: MutableState<String?>,
    private val inCorso: MutableState<Boolean>,
    private val restaMs: MutableLongState,
    private val girata: MutableIntState,
    private val pietreRimaste: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The warning row and its spacer appear only while avviso is non-null.
        avviso.value?.let { av ->
            RigaTip(av, TipNegativo)
            Spacer(Modifier.height(8.dp))
        }
        // Branch order matters: a running spin wins over the wait, and the wait wins over the
        // first-spin label.
        val etichetta = when {
            inCorso.value -> "…"
            // The remaining time rounds up to tenths of a second. With restaMs 1234: 1234/100 =
            // 12, plus 1 = 13, divided by 10f gives "1.3s". With 50 ms left it shows 0.1s, never
            // 0.0s.
            restaMs.longValue > 0 -> "Gira ancora (${(restaMs.longValue / 100 + 1) / 10f}s)"
            girata.intValue == 0 -> "Gira i bonus"
            else -> "Gira ancora"
        }
        // Clickable only when no spin is running, the wait is over and at least one stone is left.
        // With restaMs 250, progress is 1 - 0.25 = 0.75; with no wait it is full.
        TastoGira(
            etichetta = etichetta,
            190.dp,
            abilitato = !inCorso.value && restaMs.longValue <= 0 && pietreRimaste.intValue > 0,
            // Avanzamento dell'attesa tra un giro e l'altro (un secondo).
            progresso = if (restaMs.longValue > 0) 1f - restaMs.longValue.toFloat() / 1000L else 1f,
            onClick = tira
        )
        Spacer(Modifier.height(6.dp))
        // Shows "Pietre finite." once pietreRimaste is zero or below, which also keeps the button
        // disabled.
        RigaTip(
            if (pietreRimaste.intValue > 0)
                "Ogni giro consuma una pietra ed è già reale sull'oggetto in gioco."
            else "Pietre finite.",
            TipCondizione
        )
    }
}
