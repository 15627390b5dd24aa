/*
 * Shows the item being spun: a header for it and then the bonus panel. The callback given to the
 * header clears the chosen position, the bonus lines, the previous results and the warning, which
 * returns the screen to having no item selected.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bravonor.app.api.BonusRiga
import com.bravonor.app.api.ItemGirabile

internal class GiratoreContent(
    private val corrente: ItemGirabile,
    private val scelto: MutableState<Int?>,
    private val bonus: MutableState<List<BonusRiga>>,
    private val precedenti: MutableState<List<String>>,
    private val avviso: MutableState<String?>,
    private val girata: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IntestazioneOggetto(
            corrente
        ) {
            // With scelto null, AvviaTiro returns without spinning until another item is picked.
            scelto.value = null
            bonus.value = emptyList()
            precedenti.value = emptyList()
            avviso.value = null
        }
        Spacer(Modifier.height(8.dp))
        // Reads the current state values, so the panel recomposes whenever a spin updates bonus,
        // precedenti or girata.
        PannelloBonus(bonus.value, precedenti.value, girata.intValue)
    }
}
