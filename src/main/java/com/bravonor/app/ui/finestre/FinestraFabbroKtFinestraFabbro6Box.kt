package com.bravonor.app.ui.finestre

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.bravonor.app.game3d.ManifestItem
import com.bravonor.app.ui.OroChiaro
import com.bravonor.app.ui.Pergamena
import com.bravonor.app.ui.RossoErrore
import com.bravonor.app.ui.stileMetinScala
import com.bravonor.game.world.RefineView

internal class FinestraFabbroKtFinestraFabbro6Box(
    val vnumOrigine: Int,
    val catalogo: ManifestItem?,
    val refine: RefineView,
    val altezza: Int,
    val yang: Long,
    val onPotenzia: (Int, Int) -> Unit,
    val chiede: MutableState<Boolean>,
    val onAnnulla: () -> Unit,
    val dettaglio: MutableState<Int?>,
    val posseduti: (Int) -> Int
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        with(scope) {
            // Clicking either slot or a material row sets dettaglio to that item's vnum.
            CasellaRefine(20, 42, vnumOrigine, catalogo) { dettaglio.value = vnumOrigine }
            Text(
                "\u2192",
                modifier = Modifier.aCoordinate(58, 50, 24, 20),
                style = stileMetinScala(12, OroChiaro, FontWeight.Bold, TextAlign.Center)
            )
            CasellaRefine(88, 42, refine.vnumRisultato, catalogo) { dettaglio.value = refine.vnumRisultato }
            // Falls back to "#" plus the vnum when there is no catalogue or it gives no name.
            Text(
                catalogo?.nome(refine.vnumRisultato) ?: "#" + refine.vnumRisultato,
                modifier = Modifier.aCoordinate(128, 42, 110, 32),
                maxLines = 2,
                style = stileMetinScala(9, OroChiaro, FontWeight.Bold)
            )
            // Material rows start at y 92 and step 34 per entry: index 0 at 92, index 1 at 126,
            // index 2 at 160. The count is not capped here.
            refine.materiali.forEachIndexed { indice, materiale ->
                RigaMateriale(indice * 34 + 92, materiale, catalogo, posseduti(materiale.vnum)) {
                    dettaglio.value = materiale.vnum
                }
            }
            // The bottom rows are placed from altezza. With altezza 300, chance is at 230, cost at
            // 246 and the buttons at 265.
            Text(
                "Possibilita' di successo: " + refine.probabilita + "%",
                modifier = Modifier.aCoordinate(0, altezza - 70, 250, 16),
                maxLines = 1,
                style = stileMetinScala(12, Pergamena, FontWeight.Normal, TextAlign.Center)
            )
            // Cost turns red only when yang is below costo. An exact match counts as affordable.
            Text(
                "Costo del miglioramento: " + yangConPunti(refine.costo) + " Yang",
                modifier = Modifier.aCoordinate(0, altezza - 54, 250, 16),
                maxLines = 1,
                style = stileMetinScala(
                    12,
                    if (yang >= refine.costo) Pergamena else RossoErrore,
                    FontWeight.Normal,
                    TextAlign.Center
                )
            )
            // In the confirmation case this button only sets chiede and never calls onPotenzia
            // itself.
            TastoFabbro("Ok", 60, altezza - 35) {
                // Ask for confirmation unless success is certain or the refine is of type 5
                if (refine.probabilita != 100 && refine.tipo != 5) {
                    chiede.value = true
                } else {
                    onPotenzia(refine.cella, refine.tipo)
                }
            }
            TastoFabbro("Interrompi", 130, altezza - 35, onAnnulla)
        }
    }
}
