package com.bravonor.app.ui.finestre

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.bravonor.app.api.suServer
import com.bravonor.app.R
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.app.ui.OroChiaro
import com.bravonor.app.ui.stileMetinScala
import com.bravonor.game.world.ItemInstance

/** Una cella y-slot "vuota": lo sprite della slot (slot_base). */
@Composable
fun CellaVuota(size: Dp, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(id = R.drawable.slot_base),
        contentDescription = null,
        contentScale = ContentScale.FillBounds,
        modifier = modifier.size(size),
    )
}

/** [size] = larghezza di UNA cella. L'altezza è [size] × [altezzaCelle]
 *  (una cella per y-slot): un item più alto occupa più slot nella stessa colonna. */
@Composable
fun CasellaItemGioco(
    item: ItemInstance,
    size: Dp,
    altezzaCelle: Int,
    manifest: ManifestItem?,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    /** prezzo; null = niente etichetta */
    price: Long? = null,
    /** item preso da questa cella (origine e cella), confrontato con la presa del trascinamento */
    presa: ItemInPresa? = null,
    /** drag-and-drop: se presente, la cella diventa una sorgente di trascinamento */
    trascinamento: StatoTrascinamento? = null,
    /** solo con [trascinamento]: azione al rilascio */
    onDrop: () -> Unit = {},
) {
    // An empty icon path is treated like a missing one, so the cell shows only the slot sprites.
    val url = manifest?.voce(item.vnum)?.icona?.takeIf { it.isNotEmpty() }
    // Questa cella è l'origine della presa in corso?
    val trascinata = trascinamento?.presa?.let {
        // Counts as dragged only when both origin and cell match; with no presa of its own, or no
        // drag in progress, the cell stays opaque.
        presa != null && it.origine == presa.origine && it.cella == presa.cella
    } ?: false
    Box(
        modifier = modifier
            .size(width = size, height = size * altezzaCelle)
            .let {
                // Con un trascinamento la cella diventa una sorgente di drag;
                // senza trascinamento resta una semplice cella cliccabile.
                if (trascinamento == null) it.clickable(onClick = onTap)
                else it.sorgenteTrascinamento(presa, trascinamento, onTap, onDrop)
            }
            // item trascinato fuori dalla cella: mostrato semitrasparente
            .alpha(if (trascinata) ALFA_CASELLA_PRESA else 1f),
    ) {
        Column {
            // One slot sprite per y-slot, stacked vertically; the icon drawn next spans the whole
            // height. With altezzaCelle 0 nothing is drawn and the box has zero height.
            for (i in 0 until altezzaCelle) CellaVuota(size)
        }
        if (url != null) {
            // The icon path is appended directly after the host, so it is expected to begin with a
            // slash.
            AsyncImage(
                model = suServer("https://portale-gioco.example$url"),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().padding(1.dp),
            )
        }
        // sovrapposizioni dentro la cella: quantità (in basso a dx), prezzo (in basso a sx)
        if (item.count > 1) {
            Text(
                text = item.count.toString(),
                style = stileMetinScala(9, OroChiaro, FontWeight.Bold),
                modifier = Modifier.align(Alignment.BottomEnd).padding(1.dp),
            )
        }
        if (price != null) {
            Text(
                text = formattaPrezzoBreve(price),
                style = stileMetinScala(8, OroChiaro),
                modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 1.dp),
            )
        }
    }
}

/** Prezzo in forma abbreviata per le celle piccole. */
fun formattaPrezzoBreve(v: Long): String = when {
    // Prints one decimal place in the default locale, so the separator may be a comma: 2_500 gives
    // "2.5k", 1_500_000 gives "1.5M". Values below 1_000, negatives included, are printed in full.
    v >= 1_000_000 -> String.format("%.1fM", v / 1_000_000.0)
    v >= 1_000 -> String.format("%.1fk", v / 1_000.0)
    else -> v.toString()
}
