/*
 * Draws an inventory screen: a row with a back button, name and level, then either a notice or a
 * framed board holding the equipment figure, the bag grid and the yang bar. Every tap on an
 * equipment or bag cell writes the tapped slot into the shared `dettaglio` state, which shows the
 * item tooltip. The tooltip's action writes `girando`, which shows `GiraBonusScreen`, and closing
 * that screen clears `girando` and then calls `onGira`. Sizes come from the available width: the
 * equipment figure scales PNG pixel coordinates by one factor, and the bag divides the width into
 * ten equal cells.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import com.bravonor.app.R
import com.bravonor.app.api.Inventario
import com.bravonor.app.api.Scheda
import com.bravonor.app.api.SlotInv
import com.bravonor.app.api.suServer
import java.util.Locale

// Finestra inventario: testata con "indietro", poi equipaggiamento e borsa
// dentro la `CorniceBoard`. Il tap su una casella apre il dettaglio item in
// tooltip; se l'item lo consente e `puoGirare` e' true il tooltip offre
// "Gira i bonus", che apre `GiraBonusScreen`. `onGira` (se passato) viene
// chiamato alla chiusura di `GiraBonusScreen`.
@Composable
fun InventarioScreen(
    inventario: Inventario,
    scheda: Scheda,
    onIndietro: () -> Unit,
    onGira: (() -> Unit)? = null,
    puoGirare: Boolean = true,
) {
    // Holds the slot whose tooltip is shown; null means no tooltip. It is remembered without keys,
    // so it survives recomposition but is not reset when a different `inventario` is passed in.
    val dettaglio = remember { mutableStateOf<SlotInv?>(null) }
    // When non-null, `GiraBonusScreen` is shown for this slot. Setting it does not itself clear
    // `dettaglio`.
    val girando = remember { mutableStateOf<SlotInv?>(null) }

    // Because this column scrolls, its children are measured with no upper height limit, which is
    // why `CorniceBoard` sizes its side lines from its own measured size.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Mini-testata: indietro, nome e livello
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onIndietro) { Text("← Indietro") }
            Spacer(Modifier.width(4.dp))
            Text(
                "${inventario.nome} · Lv ${inventario.livello}",
                style = stileMetin(14, Pergamena.copy(alpha = 0.7f)),
            )
        }

        // When unavailable, only the notice is composed: no board, bag, yang bar or bottom spacer.
        if (!inventario.disponibile) {
            Text(
                "L'inventario non è ancora disponibile su questo server.",
                modifier = Modifier.padding(24.dp),
                style = stileMetin(14, Pergamena.copy(alpha = 0.7f)),
            )
        } else {
            // Tutto dentro la bordatura basetta+legno (`CorniceBoard`).
            CorniceBoard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 5.dp, vertical = 2.dp),
            ) {
                Column {
                    // The aspect ratio of 155/187, about 0.83, keeps the box shaped like the PNG,
                    // so its FillBounds background is not distorted and the width-only scale
                    // inside also fits the y coordinates.
                    Paperdoll(
                        inventario.equipaggiamento,
                        Modifier.fillMaxWidth().aspectRatio(EQBG_W / EQBG_H),
                        onTap = { dettaglio.value = it },
                    )
                    // The trailing lambda is the bag's tap handler; it writes the same state as
                    // the equipment taps, so a later tap replaces the item in the tooltip.
                    Borsa(inventario.inventario, inventario.pagine) { dettaglio.value = it }
                    BarraYang(scheda.yang)
                }
            }

            Spacer(Modifier.height(28.dp))
        }
    }

    // The tooltip's data is rebuilt from the slot through `aDettaglio` on every recomposition
    // while a slot is selected.
    dettaglio.value?.let { inv ->
        val item = inv.aDettaglio()
        // Remembered without keys, so the same close lambda is reused; it only needs the stable
        // state holder.
        val chiudi = remember { { dettaglio.value = null } }
        // The action exists only when the caller allows it and the slot's own `apreGira` is true;
        // otherwise the tooltip gets null.
        val azione = if (puoGirare && inv.apreGira) {
            // Keyed on the slot, so when another slot is tapped the lambda is rebuilt and never
            // opens the screen for a previous slot.
            AzioneTip("Gira i bonus", remember(inv) { { girando.value = inv } })
        } else {
            null
        }
        TooltipItem(item, chiudi, azione)
    }

    girando.value?.let { inv ->
        val server = inventario.server
        // Keyed on `onGira` so a new callback from the caller is picked up. It clears `girando`
        // first and then calls the callback, which may be null.
        val chiudi: () -> Unit = remember(onGira) {
            {
                girando.value = null
                onGira?.invoke()
            }
        }
        GiraBonusScreen(server, inventario.id, inv, chiudi)
    }
}

// Posti equipaggiamento su `equipment_bg`: pos, x, y, larghezza, altezza
// (in pixel del PNG).
private val POSTI_EQUIP = listOf(
    PostoEquip(4, 6, 6, 32, 96),
    PostoEquip(1, 42, 5, 32, 32),
    PostoEquip(0, 42, 40, 32, 64),
    PostoEquip(26, 42, 109, 32, 32),
    PostoEquip(2, 42, 148, 32, 32),
    PostoEquip(3, 78, 70, 32, 32),
    PostoEquip(10, 78, 38, 32, 32),
    PostoEquip(7, 5, 148, 32, 32),
    PostoEquip(8, 78, 148, 32, 32),
    PostoEquip(5, 117, 70, 32, 32),
    PostoEquip(6, 117, 38, 32, 32),
    PostoEquip(9, 117, 5, 32, 32),
)

@Composable
private fun Paperdoll(
    equip: List<SlotInv>,
    modifier: Modifier,
    onTap: (SlotInv) -> Unit,
) {
    // Indexes the equipment by `pos`; with duplicate positions `associateBy` keeps the last one,
    // and slots whose `pos` is not in `POSTI_EQUIP` are never drawn.
    val perPosizione = remember(equip) { equip.associateBy { it.pos } }
    // The scale is `maxWidth / 155`. For example, at 310dp it is 2dp per pixel, so the place (42,
    // 40, 32, 64) sits at 84dp, 80dp and measures 64×128dp.
    BoxWithConstraints(modifier = modifier) {
        // Un'unica scala, ricavata dalla larghezza, per x, y, larghezza e altezza
        val stepX = maxWidth / EQBG_W
        Image(
            painterResource(R.drawable.equipment_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        // Places are drawn in list order, and a place with no item gets no box, leaving only the
        // background visible there.
        for (p in POSTI_EQUIP) {
            val slot = perPosizione[p.pos] ?: continue
            // The tap lambda is keyed on both the callback and the slot, so it reports the current
            // slot after the equipment changes.
            val tap = remember(onTap, slot) { { onTap(slot) } }
            Box(
                modifier = Modifier
                    .offset(x = p.x * stepX, y = p.y * stepX)
                    .size(width = p.w * stepX, height = p.h * stepX)
                    .clickable(onClick = tap),
                contentAlignment = Alignment.TopStart,
            ) {
                AsyncImage(
                    model = suServer("https://giochi.example${slot.icona}"),
                    contentDescription = slot.nome,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

// Borsa: pagine da 45 caselle (9 righe × 5 colonne), due pagine affiancate
// per ogni fascia di righe.
@Composable
private fun Borsa(
    items: List<SlotInv>,
    numPagine: Int,
    onTap: (SlotInv) -> Unit,
) {
    // Pages are laid out in pairs, one pair per band of 9 rows, rounding up. For example, 3 pages
    // give 2 bands and 18 rows, and 0 pages give no rows.
    val righeTotali = ((numPagine + 1) / 2) * RIGHE_PAG
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Ten cells across, two pages of five columns. For example, 360dp gives 36dp cells.
        val cell = maxWidth / COLONNE
        // The background grid is composed first and the items after it, so items are drawn over
        // the empty cells.
        Box {
            Column {
                for (r in 0 until righeTotali) {
                    Row {
                        for (col in 0 until COLONNE) {
                            // The band index times two, plus 0 for columns 0 to 4 or 1 for columns
                            // 5 to 9. With 3 pages, the right half of the second band is page 3,
                            // so it gets spacers that keep the grid's shape.
                            val paginaDiColonna = (r / RIGHE_PAG) * 2 + (col / COL_PAG)
                            if (paginaDiColonna < numPagine) {
                                Image(
                                    painterResource(R.drawable.slot_base),
                                    contentDescription = null,
                                    modifier = Modifier.size(cell),
                                    contentScale = ContentScale.FillBounds,
                                )
                            } else {
                                Spacer(Modifier.size(cell))
                            }
                        }
                    }
                }
            }
            for (slot in items) {
                // The linear position is split into page, row and column. For example, pos 100
                // gives page 2, in-page index 10, column 0 and row 2, which lands at grid column 0
                // and grid row 9 + 2 = 11.
                val p = slot.pos / PER_PAGINA
                val posInPag = slot.pos % PER_PAGINA
                val colInPag = posInPag % COL_PAG
                val rigaInPag = posInPag / COL_PAG
                val col = (p % 2) * COL_PAG + colInPag
                val riga = (p / 2) * RIGHE_PAG + rigaInPag
                // The height in cells is clamped between 1 and the rows left on the page, so a
                // tall item never runs into the next page. For example, size 3 at row 8 gives 1,
                // and a size of 0 also gives 1.
                val h = slot.size.coerceIn(1, RIGHE_PAG - rigaInPag)
                Box(modifier = Modifier.offset(x = col * cell, y = riga * cell)) {
                    CasellaItem(slot, cell, h, onTap)
                }
            }
        }
    }
}

@Composable
private fun CasellaItem(
    slot: SlotInv,
    cell: Dp,
    h: Int,
    onTap: (SlotInv) -> Unit,
) {
    val tap = remember(onTap, slot) { { onTap(slot) } }
    // The box spans `h` cells vertically, so a tall item's single tap area covers all of its
    // cells.
    Box(
        modifier = Modifier
            .size(width = cell, height = cell * h)
            .clickable(onClick = tap),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            // The slot background is repeated once per covered cell beneath the icon.
            repeat(h) {
                Image(
                    painterResource(R.drawable.slot_base),
                    contentDescription = null,
                    modifier = Modifier.size(cell),
                    contentScale = ContentScale.FillBounds,
                )
            }
        }
        // The icon fills the whole h-cell box, minus a 1dp inset, and keeps its aspect ratio.
        AsyncImage(
            model = suServer("https://giochi.example${slot.icona}"),
            contentDescription = slot.nome,
            modifier = Modifier.fillMaxSize().padding(1.dp),
            contentScale = ContentScale.Fit,
        )
        // Counts of 0 or 1 are not shown.
        if (slot.count > 1) {
            Text(
                slot.count.toString(),
                modifier = Modifier.align(Alignment.BottomEnd).padding(1.dp),
                style = stileMetin(9, OroChiaro, FontWeight.Bold),
            )
        }
    }
}

@Composable
private fun BarraYang(yang: Long?) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(NotteFonda.copy(alpha = 0.7f))
            .border(1.dp, OroPrime.copy(alpha = 0.35f), RoundedCornerShape(3.dp)),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "¥",
                style = stileMetin(12, OroChiaro, FontWeight.Bold),
            )
            Spacer(Modifier.width(4.dp))
            Text(
                yang?.let { formattaYang(it) } ?: "—",
                modifier = Modifier.padding(end = 8.dp),
                style = stileMetin(12, OroChiaro, FontWeight.Bold),
            )
        }
    }
}

// Cornice da 11dp attorno al contenuto (board_line_*/board_corner_*), con
// `board_base` come sfondo.
@Composable
fun CorniceBoard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The thickness of the frame; the content is padded by the same amount so the frame never
    // covers it.
    val s = 11.dp
    Box(modifier = modifier) {
        // `matchParentSize` takes the size of the Box after the content has been measured, so the
        // background follows the content instead of setting the size.
        Image(
            painterResource(R.drawable.board_base),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.FillBounds,
        )
        // Only the padded content decides the Box's size. Every frame piece either matches that
        // size or is aligned inside it.
        Box(modifier = Modifier.padding(s)) { content() }
        // Lati (vanno prima degli angoli, cosi' questi li sovrascrivono)
        FrameImg(R.drawable.board_line_top, Modifier.fillMaxWidth().height(s).align(Alignment.TopCenter))
        FrameImg(R.drawable.board_line_bottom, Modifier.fillMaxWidth().height(s).align(Alignment.BottomCenter))
        // matchParentSize e non fillMaxHeight: nella colonna che scorre l'altezza non ha limite, e
        // solo la misura del Box da' ai lati tutta la loro lunghezza.
        FrameImg(R.drawable.board_line_left, Modifier.matchParentSize().wrapContentWidth(Alignment.Start).width(s))
        FrameImg(R.drawable.board_line_right, Modifier.matchParentSize().wrapContentWidth(Alignment.End).width(s))
        // Angoli
        FrameImg(R.drawable.board_corner_lt, Modifier.size(s).align(Alignment.TopStart))
        FrameImg(R.drawable.board_corner_rt, Modifier.size(s).align(Alignment.TopEnd))
        FrameImg(R.drawable.board_corner_lb, Modifier.size(s).align(Alignment.BottomStart))
        FrameImg(R.drawable.board_corner_rb, Modifier.size(s).align(Alignment.BottomEnd))
    }
}

@Composable
private fun FrameImg(id: Int, modifier: Modifier) {
    // FillBounds stretches each piece to whatever size its modifier gives, which lets the line
    // images run along the full edges.
    Image(
        painterResource(id),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.FillBounds,
    )
}

// Dimensioni di equipment_bg, per scalare le coordinate dei posti con la larghezza.
private const val EQBG_W = 155f
/**
 * The height is used only for the paperdoll's aspect ratio; the coordinate scale uses the width
 * alone.
 */
private const val EQBG_H = 187f

// Altezza della testata.
internal val ALTEZZA_TESTATA = 188.dp

/**
 * These four must agree: 9 × 5 = 45 per page, and 10 columns = 2 × 5. The position and page math
 * in `Borsa` assumes both.
 */
private const val RIGHE_PAG = 9   // 1 pagina da 45 = 9 righe × 5 colonne
private const val COL_PAG = 5     // colonne per pagina
private const val COLONNE = 10    // 2 pagine affiancate
private const val PER_PAGINA = 45 // caselle per pagina

/**
 * Only the display fields are copied; `pos`, `icona`, `size` and `apreGira` do not reach the
 * tooltip's data.
 */
private fun SlotInv.aDettaglio(): DettaglioItem =
    DettaglioItem(nome = nome, slotNome = slotNome, count = count, base = base, bonus = bonus, sockets = sockets)

private fun formattaYang(y: Long): String {
    // "%,d" groups digits with commas in Locale.ROOT, whatever the device's. Commas are then turned
    // into dots, for example 1234567 becomes "1,234,567" and then "1.234.567".
    val s = String.format(Locale.ROOT, "%,d", y)
    // Negative values keep their sign. For example, -1000 becomes "-1,000" and then "-1.000".
    return s.replace(',', '.')
}
