/*
 * Lists the spinnable items under a title. Tapping one selects it by its position and loads its
 * own bonus lines into the shared state, while earlier results and any warning are cleared.
 * Together with the reset in GiratoreContent, this keeps the selection and its state consistent.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bravonor.app.api.BonusRiga
import com.bravonor.app.api.ItemGirabile

internal class ListaGirabiliContent(
    private val girabili: List<ItemGirabile>,
    private val scelto: MutableState<Int?>,
    private val bonus: MutableState<List<BonusRiga>>,
    private val precedenti: MutableState<List<String>>,
    private val avviso: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RigaTip(
            "Scegli l'oggetto",
            TipTitolo,
            bold = true
        )
        Spacer(Modifier.height(6.dp))
        // One row per item, in list order; with an empty list only the title is drawn.
        for (g in girabili) {
            // scelto receives g.pos, the value AvviaTiro passes to eseguiTiro. Resetting
            // precedenti keeps results from another item from showing.
            VoceGirabile(
                g,
                onClick = {
                    scelto.value = g.pos
                    bonus.value = g.bonus
                    precedenti.value = emptyList()
                    avviso.value = null
                }
            )
        }
    }
}
