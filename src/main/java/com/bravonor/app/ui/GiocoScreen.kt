/*
 * Renders the top-down game view. It keeps a local zoom level, converts taps from screen pixels to
 * map units around the player, and draws the walls, grid, path, actors, ground objects and the
 * player onto a Canvas. The tap handler and disegnaMondo share the same scale
 * (UNITA_PER_PIXEL_BASE divided by zoom), so a tap resolves to what was drawn under the finger.
 * The player stays at the screen centre and the world scrolls around stato.x and stato.y. On top
 * of the map sit the HUD, the recent chat and, outside Fase.IN_GIOCO, a dark overlay with the
 * status message.
 */
package com.bravonor.app.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravonor.app.game.Fase
import com.bravonor.app.game.MappaMuri
import com.bravonor.app.game.StatoGioco
import com.bravonor.game.world.Maps
import kotlin.math.floor

/**
 * The grid steps in passoGriglia are multiples of this value.
 */
private const val METRO = 100f           // un metro in unità di mappa

/** Unità di mappa per pixel a zoom 1. */
private const val UNITA_PER_PIXEL_BASE = 5f

/** Raggio di tocco (px sullo schermo) entro cui si prende un oggetto o un'entità. */
private const val RAGGIO_PRESA_PX = 28f

/**
 * Each tap results in exactly one call to onRaccogli, onBersaglia or onTocco, tried in that order
 * of priority, with a vid or map coordinates.
 */
@Composable
fun GiocoScreen(
    stato: StatoGioco,
    onTocco: (Float, Float) -> Unit,
    onEsci: () -> Unit,
    onBersaglia: (Int) -> Unit = {},
    onRaccogli: (Int) -> Unit = {},
    onCambiaVista: () -> Unit = {},
    modifier: Modifier = Modifier,
    muri: MappaMuri? = null,           // null = solo griglia
    onInventario: (() -> Unit)? = null,
    onOpzioni: (() -> Unit)? = null,
    onPersonaggio: (() -> Unit)? = null,
    diagnostica: Boolean = true,
) {
    // At zoom 1 there are UNITA_PER_PIXEL_BASE map units per pixel, and a larger zoom means fewer
    // units per pixel. The value is only remembered here, so it resets when the screen leaves
    // composition.
    var zoom by remember { mutableFloatStateOf(1f) }
    // Stato e zoom sempre aggiornati, letti dai gesti senza riavviarli.
    val statoOra by rememberUpdatedState(stato)
    // Both gesture blocks use pointerInput(Unit), which never restarts, so without these wrappers
    // the tap lambda would keep the first stato and zoom it saw.
    val zoomOra by rememberUpdatedState(zoom)

    Box(modifier.fillMaxSize().background(Sfondo.terra)) {
        Box(
            Modifier
                .fillMaxSize()
                // Pizzico su/giù = zoom.
                .pointerInput(Unit) {
                    // Only the scale factor of the gesture is used; pan and rotation are ignored.
                    // For example, zoom 2 pinched by a factor of 2 would reach 4 but is clamped to
                    // 3.
                    detectTransformGestures { _, _, zoomChange, _ ->
                        zoom = (zoom * zoomChange).coerceIn(0.35f, 3f)
                    }
                }
                // Tocco: raccogli un oggetto vicino, altrimenti bersaglia
                // un'entità vicina, altrimenti cammina fin lì.
                .pointerInput(Unit) {
                    detectTapGestures { tocco ->
                        val s = statoOra
                        // This inverts sx/sy in disegnaMondo. At zoom 2, unita is 2.5, so a tap
                        // 100 px right of centre gives vx = s.x + 250, which is 2.5 metres from
                        // the player.
                        val unita = UNITA_PER_PIXEL_BASE / zoomOra
                        val vx = s.x + (tocco.x - size.width / 2f) * unita
                        val vy = s.y + (tocco.y - size.height / 2f) * unita
                        // The pick radius is fixed in pixels, so in map units it grows as you zoom
                        // out: 140 units at zoom 1, 70 at zoom 2.
                        val raggio = RAGGIO_PRESA_PX * unita
                        // The nearest object is kept only if it lies within the radius; an empty
                        // list, or a nearest object that is too far, yields null.
                        val oggetto = s.oggetti.minByOrNull {
                            distanzaMondo(it.x, it.y, vx, vy)
                        }?.takeIf { distanzaMondo(it.x, it.y, vx, vy) <= raggio }
                        if (oggetto != null) {
                            onRaccogli(oggetto.vid)
                            return@detectTapGestures
                        }
                        // Entities are checked only when no object is in reach, so an object lying
                        // under a monster is picked up rather than targeted.
                        val vista = s.entita.minByOrNull {
                            distanzaMondo(it.x, it.y, vx, vy)
                        }?.takeIf { distanzaMondo(it.x, it.y, vx, vy) <= raggio }
                        if (vista != null) {
                            onBersaglia(vista.vid)
                            return@detectTapGestures
                        }
                        // When nothing is hit, the map point itself becomes the walk destination.
                        onTocco(vx, vy)
                    }
                },
        ) {
            Canvas(Modifier.fillMaxSize()) {
                disegnaMondo(stato, zoom, muri)
            }
        }

        // HUD: diagnostica, bersaglio, barre e bottoni.
        HudGioco(stato, onEsci, onCambiaVista, "3D", onInventario, onOpzioni, onPersonaggio, diagnostica)

        // Chat recente, in alto.
        if (stato.chat.isNotEmpty()) {
            Column(
                Modifier.align(Alignment.TopStart).systemBarsPadding().padding(16.dp).width(240.dp),
            ) {
                stato.chat.forEach {
                    Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp)
                }
            }
        }

        // Connessione / stati non di gioco: schermo scuro con messaggio.
        if (stato.fase != Fase.IN_GIOCO) {
            // This overlay is composed last in the outer Box, so it draws over the map, HUD and
            // chat at 70% black; an empty messaggio shows as "...".
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f))) {
                Text(
                    stato.messaggio.ifEmpty { "..." },
                    color = Color.White,
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                )
            }
        }
    }
}

/**
 * Drawing goes back to front: wall image, grid, path to the destination, actors, ground objects,
 * and finally the player at the centre.
 */
private fun DrawScope.disegnaMondo(stato: StatoGioco, zoom: Float, muri: MappaMuri?) {
    val unita = UNITA_PER_PIXEL_BASE / zoom          // unità di mappa per pixel
    val cx = size.width / 2f
    val cy = size.height / 2f

    // A point at stato.x lands on cx, and every unita map units shift it by one pixel.
    fun sx(ux: Float) = cx + (ux - stato.x) / unita
    fun sy(uy: Float) = cy + (uy - stato.y) / unita

    // --- Muri dall'immagine della mappa, se c'è; la griglia va sempre sopra.
    muri?.let { m ->
        val lung = m.cols * m.cell
        // Map size in units; dividing by unita gives pixels, kept at least 1 so the destination
        // size is never zero.
        val alt = m.rows * m.cell
        // The image is anchored at the screen position of baseX/baseY and tinted with Sfondo.muro.
        // Because the tint replaces the image colours, only its alpha shape shows.
        drawImage(
            m.immagine,
            dstOffset = IntOffset(sx(m.baseX.toFloat()).toInt(), sy(m.baseY.toFloat()).toInt()),
            dstSize = IntSize(
                (lung / unita).toInt().coerceAtLeast(1),
                (alt / unita).toInt().coerceAtLeast(1),
            ),
            colorFilter = ColorFilter.tint(Sfondo.muro),
            alpha = 0.9f,
        )
    }

    // For example, zoom 1 gives unita 5 and a step of 500 units, which is 5 m or 100 px on screen.
    val passo = passoGriglia(unita)
    // One grid step in pixels, used as the margin that lets one extra line be drawn past the far
    // edge.
    val mezzoTassello = passo / unita
    // Colonne verticali: x del mondo costante.
    var gx = floor((stato.x - cx * unita) / passo).toInt()
    // gx indexes the first vertical line at or left of the screen's left edge, because stato.x -
    // cx*unita is that edge's world x, floored to a step. The integer index keeps every fifth line
    // strong at fixed world positions; multiples such as -10 also give 0 with Kotlin's %.
    var ux = gx * passo
    while (sx(ux) < size.width + mezzoTassello) {
        val x = sx(ux)
        drawLine(
            color = if (gx % 5 == 0) Sfondo.grigliaForte else Sfondo.griglia,
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = 1f,
        )
        gx++; ux += passo
    }
    // Righe orizzontali: y del mondo costante.
    var gy = floor((stato.y - cy * unita) / passo).toInt()
    var uy = gy * passo
    // Horizontal lines use the same scheme, starting at or above the top edge.
    while (sy(uy) < size.height + mezzoTassello) {
        val y = sy(uy)
        drawLine(
            color = if (gy % 5 == 0) Sfondo.grigliaForte else Sfondo.griglia,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1f,
        )
        gy++; uy += passo
    }

    // --- Linea diretta verso la destinazione ---
    if (stato.inCammino) {
        // This is drawn only while walking: a faint line from the centre to (metaX, metaY) and a
        // ring at the destination.
        drawLine(
            color = Colori.io.copy(alpha = 0.35f),
            start = Offset(cx, cy),
            end = Offset(sx(stato.metaX), sy(stato.metaY)),
            strokeWidth = 2f,
        )
        drawCircle(
            color = Colori.io.copy(alpha = 0.5f),
            radius = 6f,
            center = Offset(sx(stato.metaX), sy(stato.metaY)),
            style = Stroke(width = 2f),
        )
    }

    // --- Attori ---
    stato.entita.forEach { e ->
        val ax = sx(e.x)
        val ay = sy(e.y)
        // Actors more than 50 px off screen are skipped; the margin lets halos and labels of
        // actors near the edge still show.
        if (ax < -50 || ay < -50 || ax > size.width + 50 || ay > size.height + 50) return@forEach

        // The checks run in order, so an entity flagged as both NPC and player gets the NPC
        // colour; one with neither flag gets the monster colour.
        val colore = when {
            e.isNpc -> Colori.png
            e.isPlayer -> Colori.giocatore
            else -> Colori.mostro
        }
        // Sizes are in pixels and do not change with zoom.
        val raggio = if (e.isPlayer) 11f else 8f
        // The halo of a moving entity is drawn first, so the body covers its centre.
        if (e.isMoving) {
            drawCircle(colore.copy(alpha = 0.25f), radius = raggio * 2.1f, center = Offset(ax, ay))
        }
        drawCircle(colore, radius = raggio, center = Offset(ax, ay))
        drawCircle(
            Color.Black.copy(alpha = 0.5f), radius = raggio,
            center = Offset(ax, ay), style = Stroke(width = 1.5f),
        )
        // A ring 8 px outside the body marks the entity whose vid equals stato.bersaglio.
        if (e.vid == stato.bersaglio) {
            drawCircle(
                Colori.bersaglio, radius = raggio + 8f,
                center = Offset(ax, ay), style = Stroke(width = 2.5f),
            )
        }
        if (e.name.isNotEmpty()) {
            etichetta(e.name, ax, ay - raggio - 10f, colore)
        }
    }

    // Oggetti a terra: piccoli rombi.
    stato.oggetti.forEach { oggetto ->
        val ox = sx(oggetto.x)
        val oy = sy(oggetto.y)
        // Ground objects use a 20 px margin, enough for a diamond with a 6 px half-diagonal.
        if (ox < -20 || oy < -20 || ox > size.width + 20 || oy > size.height + 20) return@forEach
        val drop = Path().apply {
            moveTo(ox, oy - 6f)
            lineTo(ox + 6f, oy)
            lineTo(ox, oy + 6f)
            lineTo(ox - 6f, oy)
            close()
        }
        drawPath(drop, Colori.oggetto)
        drawPath(drop, Color.Black.copy(alpha = 0.5f), style = Stroke(width = 1f))
    }

    // --- Te, sempre al centro ---
    if (stato.inCammino) {
        // The player is always at the screen centre and drawn last, so nothing covers it; a 28 px
        // halo appears while walking.
        drawCircle(Colori.io.copy(alpha = 0.2f), radius = 28f, center = Offset(cx, cy))
    }
    drawCircle(Colori.io, radius = 14f, center = Offset(cx, cy))
    drawCircle(Color.White, radius = 14f, center = Offset(cx, cy), style = Stroke(width = 2f))
}

/**
 * Text is drawn with an android.graphics.Paint on the native canvas. textSize 26 is in raw pixels,
 * unaffected by zoom, and the black shadow sets it apart from the grid.
 */
private fun DrawScope.etichetta(testo: String, x: Float, y: Float, colore: Color) {
    val paint = Paint().apply {
        color = colore.toArgb()
        textSize = 26f
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        setShadowLayer(3f, 0f, 1f, android.graphics.Color.BLACK)
    }
    drawContext.canvas.nativeCanvas.drawText(testo, x, y, paint)
}

/** Sceglie il passo di griglia più piccolo che sullo schermo misura almeno
 *  40 px; altrimenti il più grande. */
private fun passoGriglia(unita: Float): Float {
    // The candidate steps are 1, 5, 10, 50, 100 and 500 metres, in map units.
    val tagli = floatArrayOf(
        1 * METRO, 5 * METRO, 10 * METRO, 50 * METRO, 100 * METRO, 500 * METRO,
    )
    // The first step that reaches 40 px wins. At zoom 3 (unita about 1.67), 1 m is 60 px; at zoom
    // 0.35 (unita about 14.3), 10 m is needed, giving 70 px.
    for (t in tagli) if (t / unita >= 40f) return t
    return tagli.last()
}

// ---------------------------------------------------------------- HUD ---

/** HUD di gioco, in sovrapposizione alla mappa: diagnostica, bersaglio,
 *  barre e bottoni. */
@Composable
fun BoxScope.HudGioco(
    stato: StatoGioco,
    onEsci: () -> Unit,
    onCambiaVista: () -> Unit,
    etichettaVista: String,
    onInventario: (() -> Unit)? = null,
    onOpzioni: (() -> Unit)? = null,
    onPersonaggio: (() -> Unit)? = null,
    diagnostica: Boolean = true,
) {
    if (diagnostica) Diagnostica(
        stato,
        // In basso a sinistra.
        Modifier.align(Alignment.BottomStart).systemBarsPadding(),
    )

    // Bersaglio, in alto.
    BarraBersaglio(stato, Modifier.align(Alignment.TopCenter).systemBarsPadding().padding(top = 8.dp))

    // --- BARRA IN BASSO A DESTRA: barre + strumenti ---
    Row(
        Modifier
            .align(Alignment.BottomEnd)
            .systemBarsPadding()
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Le barre prendono tutto lo spazio possibile
        BarreClient(stato.hp, stato.hpMax, stato.sp, stato.spMax, stato.vigore, stato.vigoreMax, Modifier.weight(1f))

        // Bottoni, solo quelli forniti; senza opzioni c'è il bottone di uscita
        onPersonaggio?.let { BottoneClient(IconeHud.personaggio, "Personaggio", it) }
        onInventario?.let { BottoneClient(IconeHud.inventario, "Inventario", it) }
        // Since let returns Unit, the Elvis fires only when onOpzioni is null; the button calling
        // onEsci then takes the options slot.
        onOpzioni?.let { BottoneClient(IconeHud.opzioni, "Opzioni", it) } ?: Button(onClick = onEsci) { }
        // This button is always shown; GiocoScreen passes "3D" as its label.
        BottoneClient(IconeHud.mappa, etichettaVista, onCambiaVista)
    }
}

@Composable
private fun Diagnostica(gioco: StatoGioco, modifier: Modifier = Modifier) {
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Nome, livello e mappa; poi posizione; poi entità intorno e correzioni.
        Text(
            "${gioco.nomePg.ifEmpty { "..." }}  lv${gioco.livello}   " +
                Maps.nameAt(gioco.x, gioco.y),
            color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp,
        )
        Text(
            "(${gioco.x.toInt()}, ${gioco.y.toInt()})",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 11.sp, fontFamily = FontFamily.Monospace,
        )
        // When there are more than 20 correzioni, this line switches to Colori.vita.
        Text(
            "intorno ${gioco.entita.size}   correzioni ${gioco.correzioni}",
            color = if (gioco.correzioni > 20) Colori.vita else Color.White.copy(alpha = 0.5f),
            fontSize = 11.sp, fontFamily = FontFamily.Monospace,
        )
    }
}

@Composable
private fun Barra(valore: Int, massimo: Int, colore: Color) {
    // A massimo of zero or less gives an empty bar instead of dividing by zero. Example: 30 of 120
    // fills 35 of the 140 dp.
    val frazione = if (massimo > 0) (valore.toFloat() / massimo).coerceIn(0f, 1f) else 0f
    val altezza = 7f
    Box(
        Modifier
            .width(140.dp)
            .height(altezza.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White.copy(alpha = 0.15f))
    ) {
        Box(
            Modifier
                .fillMaxWidth(frazione)
                .height(altezza.dp)
                .background(colore)
        )
    }
}

// Funzione ausiliaria rapida per la distanza tra due punti nel mondo
private fun distanzaMondo(x1: Float, y1: Float, x2: Float, y2: Float): Float {
    val dx = x2 - x1
    val dy = y2 - y1
    // Euclidean distance in map units, used by the tap handler both for the nearest search and for
    // the radius test.
    return kotlin.math.sqrt(dx * dx + dy * dy)
}
