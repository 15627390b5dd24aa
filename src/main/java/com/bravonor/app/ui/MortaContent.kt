/*
 * Shows the end screen for the FaseGira.Morta phase: its message in the negative style and a
 * button that calls onEsci to return to the inventory.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MortaContent(
    private val fase: FaseGira,
    private val onEsci: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The cast throws ClassCastException for any other phase, so callers must pass only
        // FaseGira.Morta.
        RigaTip(
            (fase as FaseGira.Morta).messaggio,
            TipNegativo,
            bold = true
        )
        Spacer(Modifier.height(12.dp))
        TastoGira(
            "Torna all'inventario",
            190.dp,
            onClick = onEsci
        )
    }
}
