/*
 * Draws a clickable image button that shows one bitmap resource at rest and another while a press
 * is in progress. One remembered interaction source is shared by the selectable modifier, which
 * reports presses, and the pressed-state reader, which picks the bitmap. The Pair overload unpacks
 * its pair and delegates to the first.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Bottone del client: immagine idle o premuta via `ImageBitmap.imageResource`. */
@Composable
fun BottoneClient(
    icona: Int,
    iconaPremuta: Int,
    descrizione: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    dimensione: Dp = 46.dp
) {
    // Remembered so the same source survives recomposition; a fresh one each time would drop the
    // pressed state mid-press.
    val sorgente = remember { MutableInteractionSource() }
    val premuto by sorgente.collectIsPressedAsState()
    // FilterQuality.None scales with nearest-neighbour sampling, so pixel art stays sharp;
    // indication is null, so the bitmap swap is the only press feedback.
    Image(
        bitmap = ImageBitmap.imageResource(if (premuto) iconaPremuta else icona),
        contentDescription = descrizione,
        modifier = modifier
            .size(dimensione)
            .selectable(selected = false, interactionSource = sorgente, indication = null, onClick = onClick),
        filterQuality = FilterQuality.None
    )
}

/** Come sopra, con la coppia (idle, premuta) passata come `Pair`. */
@Composable
fun BottoneClient(
    icone: Pair<Int, Int>,
    descrizione: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    dimensione: Dp = 46.dp
) {
    // The first element is the idle icon and the second is the pressed icon.
    BottoneClient(icone.first, icone.second, descrizione, onClick, modifier, dimensione)
}
