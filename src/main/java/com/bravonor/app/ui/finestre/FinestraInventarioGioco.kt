/*
 * Draws the in-game inventory window: a paperdoll of equipped items, four page tabs, a 5×9 bag
 * grid per page and a money plate, all placed at fixed pixel coordinates inside a client window
 * enlarged by INGRANDIMENTO. The top-level composable keeps the chosen page and the item whose
 * detail is open, and builds position-keyed maps of bag and equipment slots that it hands to the
 * section composables. Every cell shares one drag state taken inside ConGestoreOggetti: it is a
 * drop target, and it is also a drag source when it holds an item. A tap reports the slot back so
 * TooltipItem opens outside the scaled window, and a double tap forwards origin and position to
 * onUsa.
 */
package com.bravonor.app.ui.finestre

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import coil.compose.AsyncImage
import com.bravonor.app.api.suServer
import com.bravonor.app.R
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.app.ui.AzioneTip
import com.bravonor.app.ui.TooltipItem
import com.bravonor.app.ui.OroChiaro
import com.bravonor.app.ui.Pergamena
import com.bravonor.app.ui.stileMetinScala
import com.bravonor.game.world.InventarioView
import com.bravonor.game.world.SlotGioco
import java.util.Locale

// ── INVENTARIO DI GIOCO ──────────────────────────────────────────────
//
//   • finestra 176×565; area equipaggiamento a (10,33) 155×187;
//   • linguette pagina a (10,224) larghe 39, passo 39 (I·II·III·IV);
//   • griglia 5×9 a (8,246), celle da 32 px, pagine da 45 celle;
//     ingombro per oggetto; targa denaro a (23,537) 130×18.

private const val FINESTRA_W = 176
/**
 * Design-pixel sizes for the unscaled window; every aCoordinate call below uses these same units.
 */
private const val FINESTRA_H = 565
private const val EQUIP_X = 10
private const val EQUIP_Y = 33
private const val EQUIP_W = 155
private const val EQUIP_H = 187
private const val TAB_Y = 224
private const val TAB_X = 10
private const val TAB_W = 39
private const val TAB_H = 19
private const val GRIGLIA_X = 8
private const val GRIGLIA_Y = 246
/**
 * A bag grid of 5 columns of 32 px starting at x 8 ends at x 168, inside the 176 px window width.
 */
private const val CELLA = 32
/**
 * Inset added to every paperdoll slot on top of the equipment area origin, so slot 0 sits at x
 * 10+3+39 = 52 and y 33+3+37 = 73.
 */
private const val SLOT_OFF = 3
private const val COLONNE = 5
private const val PER_PAGINA = 45
private const val PAGINE = 4
/**
 * 45 / 5 = 9 rows; the grid then spans y 246 to 246+9·32 = 534, just above the money plate at 537.
 */
private const val RIGHE = PER_PAGINA / COLONNE
private const val DENARO_Y = 537
private const val DENARO_W = 130
private const val DENARO_H = 18
/**
 * Multiplies the current UI scale, so a scale of 1.0 renders this window at 1.2.
 */
private const val INGRANDIMENTO = 1.20f

/**
 * Posizione e dimensione di uno slot equipaggiato, relative all'area
 * equipaggiamento.
 */
private data class PostoEquip(
    val pos: Int,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int
)

/**
 * Each slot is placed relative to the equipment area, and its height in cells is h / CELLA, so 64
 * gives 2 and 96 gives 3. A position not listed here is never drawn, even if inv.equip holds an
 * item there.
 */
private val POSTI_EQUIP = listOf(
    PostoEquip(0, 39, 37, 32, 64),
    PostoEquip(1, 39, 2, 32, 32),
    PostoEquip(2, 39, 145, 32, 32),
    PostoEquip(3, 75, 67, 32, 32),
    PostoEquip(4, 3, 3, 32, 96),
    PostoEquip(5, 114, 67, 32, 32),
    PostoEquip(6, 114, 35, 32, 32),
    PostoEquip(7, 2, 145, 32, 32),
    PostoEquip(8, 75, 145, 32, 32),
    PostoEquip(9, 114, 2, 32, 32),
    PostoEquip(10, 75, 35, 32, 32),
    PostoEquip(26, 39, 106, 32, 32)
)

/**
 * Indexed by page number, so its size must stay equal to PAGINE.
 */
private val ROMANI = listOf("I", "II", "III", "IV")

/**
 * Tab labels for pages not on screen use the parchment colour at 75% opacity. The current page
 * uses OroChiaro.
 */
private val SabbiaInventario = Pergamena.copy(alpha = 0.75f)

/**
 * @param inv      stato dell'inventario (borsa, equip, versione, yang)
 * @param catalogo manifest degli oggetti, per nomi, icone e ingombri
 * @param onVendi  se presente, il dettaglio di un oggetto della borsa offre l'azione Vendi.
 */
@Composable
fun FinestraInventarioGioco(
    inv: InventarioView,
    catalogo: ManifestItem?,
    onChiudi: () -> Unit,
    onVendi: ((pos: Int) -> Unit)? = null,
    oggetti: AzioniOggetti = AzioniOggetti(),
    onUsa: ((OrigineItem, Int) -> Unit)? = null
) {
    /**
     * Zero-based page index; it selects which block of 45 bag positions GrigliaBorsa shows.
     */
    var pagina by remember { mutableIntStateOf(0) }
    /**
     * Holds the slot as it was when tapped. It is not keyed to inv.versione, so an open detail
     * keeps showing that snapshot until it is closed.
     */
    var dettaglio by remember { mutableStateOf<SlotGioco?>(null) }
    // La griglia del dettaglio aperto: onVendi vende solo dalla borsa.
    var origineDettaglio by remember { mutableStateOf(OrigineItem.BORSA) }

    // Indici per posizione, ricostruiti solo al cambio di versione
    // dell'inventario.
    val perPosBorsa = remember(inv.versione) { inv.borsa.associateBy { it.pos } }
    /**
     * associateBy keeps the last slot when two share a pos, so only one item per position can ever
     * be drawn.
     */
    val perPosEquip = remember(inv.versione) { inv.equip.associateBy { it.pos } }

    // Stato drag condiviso col gestore di oggetti: ogni cella è sorgente
    // e/o bersaglio del trascinamento.
    ConGestoreOggetti(oggetti, { ref ->
        catalogo?.nome(ref.vnum) ?: "#${ref.vnum}"
    }) {
        // Read once here and passed to every section, so drop targets, drag sources and the faded
        // "picked up" cell all see the same drag.
        val trascinamento = statoTrascinamento()
        // La finestra usa la scala UI corrente ingrandita di INGRANDIMENTO.
        ConScalaUi(LocalScalaUi.current * INGRANDIMENTO) {
            // The full-window drop Box is declared first, so every later child is drawn above it
            // and catches drops over its own area; only drops that fall outside all cells reach
            // the -1 target.
            FinestraClient(
                titolo = "Inventario",
                larghezza = FINESTRA_W,
                altezza = FINESTRA_H,
                onChiudi = onChiudi,
                6,
                12,
                allineaDestra = true,
                allineaBasso = true
            ) {
                // Tutta la finestra accetta rilasci verso la borsa senza cella (-1).
                Box(
                    Modifier
                        .fillMaxSize()
                        .bersaglioRilascio(TipoBersaglio.BORSA, -1, trascinamento)
                )

                // ── reparto equipaggiamento ──────────────────────────
                Paperdoll(perPosEquip, catalogo, trascinamento, onUsa) { slot ->
                    dettaglio = slot; origineDettaglio = OrigineItem.EQUIP
                }

                // ── linguette pagina ─────────────────────────────────
                LinguettePagine(pagina) { pagina = it }

                // ── griglia borsa ────────────────────────────────────
                GrigliaBorsa(pagina, perPosBorsa, catalogo, trascinamento, onUsa) { slot ->
                    dettaglio = slot; origineDettaglio = OrigineItem.BORSA
                }

                // ── targa denaro ─────────────────────────────────────
                TargaDenaro(inv.yang)
            }
        }
    }

    // Il dettaglio dell'oggetto si apre fuori dalla finestra scalata.
    dettaglio?.let { slot ->
        TooltipItem(
            dettaglioDaItem(slot.item, catalogo),
            onChiudi = { dettaglio = null },
            tip = onVendi?.takeIf { origineDettaglio == OrigineItem.BORSA }?.let { vendi ->
                AzioneTip("Vendi") { vendi(slot.pos) }
            }
        )
    }
}

/**
 * Paperdoll: sfondo dell'area equipaggiamento e uno slot per parte; ogni
 * slot è bersaglio di rilascio anche quando vuoto.
 */
@Composable
private fun BoxScope.Paperdoll(
    perPosEquip: Map<Int, SlotGioco>,
    item: ManifestItem?,
    trascinamento: StatoTrascinamento,
    onUsa: ((OrigineItem, Int) -> Unit)?,
    onSeleziona: (SlotGioco) -> Unit
) {
    // Drawn before the slots so the slot icons appear on top of the background.
    Image(
        painter = painterResource(R.drawable.ui_equipment_bg),
        contentDescription = null,
        modifier = Modifier.aCoordinate(
            EQUIP_X, EQUIP_Y, EQUIP_W, EQUIP_H
        ),
        contentScale = ContentScale.FillBounds
    )
    for (posto in POSTI_EQUIP) {
        val slot = perPosEquip[posto.pos]
        // An empty icon string counts as no icon, so the slot stays a drop target but shows no
        // image.
        val icona = slot?.let { item?.voce(it.item.vnum)?.icona?.takeIf(String::isNotEmpty) }
        // Null for an empty slot, so an empty slot has no item to drag. The last argument is the
        // slot height in cells: 2 for slot 0, 3 for slot 4.
        val drag = slot?.let { ItemInPresa(OrigineItem.EQUIP, it.pos, it.item, icona, posto.h / CELLA) }
        // Read during composition, so this slot recomposes whenever the drag state changes.
        val inPresa = trascinamento.presa
        val origineTrascina = inPresa != null &&
            inPresa.origine == OrigineItem.EQUIP &&
            inPresa.cella == posto.pos
        // The pixel origin adds the area origin, the inset and the slot offset. Slot 9, for
        // example, sits at 10+3+114 = 127, 33+3+2 = 38.
        Box(
            modifier = Modifier.aCoordinate(EQUIP_X + SLOT_OFF + posto.x, EQUIP_Y + SLOT_OFF + posto.y, posto.w, posto.h)
                .bersaglioRilascio(TipoBersaglio.EQUIP, posto.pos, trascinamento)
                .sorgenteTrascinamento(
                    presa = drag,
                    stato = trascinamento,
                    onTocco = { slot?.let(onSeleziona) },
                    onDoppioTocco = {
                        if (slot != null && onUsa != null) {
                            // posto.pos equals slot.pos here, because the map is keyed by
                            // position.
                            onUsa(OrigineItem.EQUIP, posto.pos)
                        }
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            if (icona != null) {
                // Only the image fades while its own slot is being dragged; the Box itself keeps
                // full opacity.
                AsyncImage(
                    model = suServer("https://risorse-gioco.example$icona"),
                    contentDescription = slot?.let { item?.nome(it.item.vnum) },
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(if (origineTrascina) ALFA_CASELLA_PRESA else 1f),
                    contentScale = ContentScale.FillBounds
                )
            }
        }
    }
}

/** Linguette I–IV: quella della pagina corrente usa l'immagine premuta. */
@Composable
private fun BoxScope.LinguettePagine(pagina: Int, onScegli: (Int) -> Unit) {
    // Tabs sit side by side one TAB_W apart, so tab k=2 starts at x 10+2·39 = 88.
    for (k in 0 until PAGINE) {
        val sotto = k == pagina
        Box(
            modifier = Modifier.aCoordinate(TAB_X + k * TAB_W, TAB_Y, TAB_W, TAB_H)
                .pointerInput(k) { detectTapGestures(onTap = { onScegli(k) }) },
            contentAlignment = Alignment.Center
        ) {
            // The pressed image marks the current page; all other tabs use the raised image.
            Image(
                painter = painterResource(
                    if (sotto) R.drawable.ui_tab_pagina_down else R.drawable.ui_tab_pagina_up
                ),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            // The current page is labelled in OroChiaro, the others in the 75% parchment tone.
            Text(
                text = ROMANI[k],
                style = stileMetinScala(
                    12,
                    if (sotto) OroChiaro else SabbiaInventario,
                    FontWeight.Bold
                )
            )
        }
    }
}

/**
 * Draws one page of the bag in two passes: an empty base image for every cell, then one box for
 * each occupied position on top. An item taller than one cell covers the base cells below it.
 */
@Composable
private fun BoxScope.GrigliaBorsa(
    pagina: Int,
    perPosBorsa: Map<Int, SlotGioco>,
    item: ManifestItem?,
    trascinamento: StatoTrascinamento,
    onUsa: ((OrigineItem, Int) -> Unit)?,
    onSeleziona: (SlotGioco) -> Unit
) {
    // First bag position on this page, for example page 2 gives 90.
    val primo = pagina * PER_PAGINA
    // Celle vuote: sempre bersagli di rilascio.
    for (riga in 0 until RIGHE) {
        for (col in 0 until COLONNE) {
            // Each base cell is a drop target for its absolute position, so row 3, column 4 on
            // page 2 maps to 90+15+4 = 109.
            Image(
                painter = painterResource(R.drawable.slot_base),
                contentDescription = null,
                modifier = Modifier.aCoordinate(
                    GRIGLIA_X + col * CELLA,
                    GRIGLIA_Y + riga * CELLA,
                    CELLA,
                    CELLA
                ).bersaglioRilascio(
                    tipo = TipoBersaglio.BORSA,
                    cella = riga * COLONNE + col + primo,
                    stato = trascinamento
                ),
                contentScale = ContentScale.FillBounds
            )
        }
    }
    // Oggetti: sorgente di trascinamento e bersaglio di rilascio.
    for (riga in 0 until RIGHE) {
        for (col in 0 until COLONNE) {
            val pos = primo + riga * COLONNE + col
            // Positions with no item are skipped; their base image from the first pass stays
            // visible.
            val slot = perPosBorsa[pos] ?: continue
            // A missing catalogue or size falls back to 1 cell. The clamp stops a tall item from
            // running past the last row: a size 3 item on row 7 is drawn 2 cells tall, and on row
            // 8 only 1.
            val ingombro = (item?.ingombro(slot.item.vnum) ?: 1)
                .coerceIn(1, RIGHE - riga)
            val icona = item?.voce(slot.item.vnum)?.icona?.takeIf(String::isNotEmpty)
            val inPresa = trascinamento.presa
            val origineTrascina = inPresa != null &&
                inPresa.origine == OrigineItem.BORSA &&
                inPresa.cella == pos
            // The box height is CELLA·ingombro, so a size 2 item is 64 px tall. Unlike the
            // paperdoll, the alpha here fades the whole box, count included, while it is the drag
            // origin.
            Box(
                modifier = Modifier.aCoordinate(
                    GRIGLIA_X + col * CELLA,
                    GRIGLIA_Y + riga * CELLA,
                    CELLA,
                    CELLA * ingombro
                ).bersaglioRilascio(
                    tipo = TipoBersaglio.BORSA,
                    cella = pos,
                    stato = trascinamento
                ).sorgenteTrascinamento(
                    presa = ItemInPresa(
                        OrigineItem.BORSA,
                        pos,
                        slot.item,
                        icona,
                        ingombro
                    ),
                    stato = trascinamento,
                    onTocco = { onSeleziona(slot) },
                    onDoppioTocco = { onUsa?.invoke(OrigineItem.BORSA, pos) }
                ).alpha(if (origineTrascina) ALFA_CASELLA_PRESA else 1f),
                contentAlignment = Alignment.TopStart
            ) {
                if (icona != null) {
                    AsyncImage(
                        model = suServer("https://risorse-gioco.example$icona"),
                        contentDescription = item?.nome(slot.item.vnum),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                }
                // A stack count is shown only above 1, so single items show no number.
                if (slot.item.count > 1) {
                    Text(
                        text = slot.item.count.toString(),
                        modifier = Modifier.align(Alignment.BottomEnd),
                        style = stileMetinScala(9, OroChiaro, FontWeight.Bold)
                    )
                }
            }
        }
    }
}

/**
 * Draws the money plate with the coin icon to its left and the formatted amount right-aligned
 * inside it.
 */
@Composable
private fun BoxScope.TargaDenaro(yang: Long) {
    Image(
        painter = painterResource(R.drawable.ui_param_slot_05),
        contentDescription = null,
        modifier = Modifier.aCoordinate(23, DENARO_Y, DENARO_W, DENARO_H),
        contentScale = ContentScale.FillBounds
    )
    // The coin spans x 5 to 21, just left of the plate that starts at 23.
    Image(
        painter = painterResource(R.drawable.ui_money_icon),
        contentDescription = null,
        modifier = Modifier.aCoordinate(5, DENARO_Y + 2, 16, 16)
    )
    // The text box is 4 px narrower than the plate, so right-aligned digits end 4 px before the
    // plate edge; maxLines keeps large amounts on one line.
    Text(
        text = formattaYang(yang),
        modifier = Modifier.aCoordinate(23, DENARO_Y + 3, DENARO_W - 4, DENARO_H),
        style = stileMetinScala(12, OroChiaro, FontWeight.Bold, TextAlign.End),
        maxLines = 1
    )
}

/**
 * Locale.ROOT groups thousands with commas, which are then swapped for dots: 1234567 becomes
 * "1,234,567", then "1.234.567". A negative value keeps its minus sign, as in "-1.234".
 */
private fun formattaYang(yang: Long): String =
    "%,d".format(Locale.ROOT, yang).replace(',', '.')
