package com.bravonor.app.ui.finestre

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.bravonor.app.R
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.game.world.CommercioView
import com.bravonor.game.world.SlotCommercio

/**
 * Holds what the trade window draws. The other side's grid, Yang and accept light sit on the left
 * from X=10, and mine on the right from X=144.
 */
internal class FinestraCommercioContent(
    private val commercio: CommercioView,
    private val onAnnulla: () -> Unit,
    private val perPosSuoi: Map<Int, SlotCommercio>,
    private val catalogo: ManifestItem,
    private val stato: StatoTrascinamento,
    private val bloccato: Boolean,
    private val perPosMiei: Map<Int, SlotCommercio>,
    private val onMessaggio: (String) -> Unit,
    private val onAccetta: () -> Unit,
    private val dettaglioSuo: MutableState<SlotCommercio?>,
    private val dettaglioMio: MutableState<SlotCommercio?>,
    private val chiedeYang: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // All child coordinates below are fixed pixel positions inside this 282 by 167 window.
        FinestraClient(
            "Commercia con ${commercio.nomeAltro}",
            282,
            167,
            onAnnulla,
            distanzaX = 10,
            distanzaY = 90
        ) {
            // Linea centrale tra le due griglie.
            Image(
                painter = painterResource(R.drawable.board_line_left),
                contentDescription = null,
                modifier = Modifier.aCoordinate(139, 31, 4, 130),
                contentScale = ContentScale.FillBounds,
            )

            // Griglia del lato scambiante + scritta Yang + spia accetta.
            GrigliaScambio(
                perPos = perPosSuoi,
                item = catalogo,
                trascinamento = stato,
                consentiPresa = false,
                onTap = { dettaglioSuo.value = it },
                x = 10,
                y = 33
            )
            TargaYang(
                valore = commercio.suoYang,
                x = 10,
                y = 135
            )
            SpiaAccettazione(
                attiva = commercio.luiAccetta,
                x = 72,
                y = 134
            )

            // La mia griglia (parte da X=144) è bersaglio di rilascio, tranne
            // quando è bloccata.
            Box(
                modifier = Modifier.aCoordinate(144, 33, 130, 96)
                    .then(
                        if (bloccato) Modifier
                        else Modifier.bersaglioRilascio(TipoBersaglio.COMMERCIO, stato = stato)
                    )
            )
            // Accepts drops only while unlocked, the same condition as the drop-target Box at this
            // origin.
            GrigliaScambio(
                perPos = perPosMiei,
                item = catalogo,
                trascinamento = stato,
                consentiPresa = !bloccato,
                onTap = { dettaglioMio.value = it },
                x = 144,
                y = 33
            )
            // My Yang can be entered only while it is still zero or less and the window isn't
            // locked, so an amount already set can't be changed here. Otherwise a message is shown
            // instead.
            TargaYang(
                valore = commercio.mioYang,
                x = 144,
                y = 135,
                onTocco = {
                    if (commercio.mioYang <= 0L && !bloccato) chiedeYang.value = true
                    else onMessaggio("Non puoi modificare il prezzo ora.")
                }
            )
            SpiaAccettazione(
                attiva = commercio.ioAccetto,
                x = 206,
                y = 134
            )

            // Accetta: attivo finché non ho accettato.
            TastoScambio(
                testo = "Accetta",
                x = 229,
                y = 134,
                abilitato = !commercio.ioAccetto,
                onClick = onAccetta
            )
        }
    }
}
