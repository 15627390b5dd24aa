/*
 * Provides a UI scale through a composition local and draws framed, draggable windows whose sizes
 * and positions are given in PNG pixel units multiplied by that scale. ConScalaUi sets the scale,
 * and px, aCoordinate, Trama and FinestraClient read it, so outside that provider they fall back
 * to the 0.74 default. FinestraClient keeps the window offset in pixel state, seeds it from the
 * screen size and the given distances, and lets drags on the title bar move it within limits. The
 * frame is built from tiled textures with corner images on top, and the title bar adds stretched
 * caps, the title text and a close button.
 */
package com.bravonor.app.ui.finestre

import android.graphics.Matrix
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.bravonor.app.R
import com.bravonor.app.ui.OroChiaro
import com.bravonor.app.ui.stileMetinScala
import kotlin.math.roundToInt

// Scala unica dell'interfaccia, letta da cornici, barra titolo e trame.
val LocalScalaUi = compositionLocalOf { 0.74f }

/**
 * Every px, aCoordinate and Trama call inside contenuto reads this scala instead of the default,
 * and a nested ConScalaUi overrides an outer one for its own subtree.
 */
@Composable
fun ConScalaUi(scala: Float, contenuto: @Composable () -> Unit) {
    CompositionLocalProvider(LocalScalaUi provides scala, content = contenuto)
}

// Una misura PNG 1:1 → dp scalati dalla scala UI.
@Composable
fun px(p: Int) = (p * LocalScalaUi.current).dp

// Posiziona in coordinate PNG scalate dalla scala UI corrente.
@Composable
fun Modifier.aCoordinate(x: Int, y: Int, larghezza: Int, altezza: Int): Modifier {
    // Example with s = 0.74: aCoordinate(8, 7, 100, 23) shifts by 5.92dp and 5.18dp and sizes the
    // element to 74dp × 17.02dp.
    val s = LocalScalaUi.current
    return this
        .offset(x = (x * s).dp, y = (y * s).dp)
        .size(width = (larghezza * s).dp, height = (altezza * s).dp)
}

// Finestra con cornice e barra titolo, trascinabile dalla barra.
// allineaDestra/allineaBasso ancorano la distanza iniziale al bordo opposto dello schermo.
@Composable
fun FinestraClient(
    titolo: String,
    larghezza: Int,
    altezza: Int,
    onChiudi: () -> Unit,
    distanzaX: Int,
    distanzaY: Int,
    modifier: Modifier = Modifier,
    allineaDestra: Boolean = false,
    allineaBasso: Boolean = false,
    contenuto: @Composable BoxScope.() -> Unit
) {
    val scala = LocalScalaUi.current
    val densita = LocalDensity.current
    val cfg = LocalConfiguration.current
    // The screen size is converted to pixels so the anchor and the drag limits share units with
    // offX and offY.
    val schermoW = with(densita) { cfg.screenWidthDp.dp.toPx() }
    val schermoH = with(densita) { cfg.screenHeightDp.dp.toPx() }

    val finestraLarga = (larghezza * scala).dp
    val finestraAlta = (altezza * scala).dp
    // Posizione iniziale: distanza dal bordo, ancorata al margine opposto se
    // allineaDestra/allineaBasso; sempre recuperabile tramite il trascinamento.
    val finestraLargaPx = with(densita) { finestraLarga.toPx() }
    val finestraAltaPx = with(densita) { finestraAlta.toPx() }
    // Example: screen 1000px wide, density 2, larghezza 400 and scala 0.74 give a 592px window,
    // and distanzaX 20 gives dx 29.6, so allineaDestra yields offX = 1000 - 592 - 29.6 = 378.4.
    // Because the state is keyed only on the alignment flag and scala, changing either resets any
    // dragged position, while changes to distanzaX or to the screen size do not.
    var offX by remember(allineaDestra, scala) {
        val dx = with(densita) { (distanzaX * scala).dp.toPx() }
        mutableFloatStateOf(if (allineaDestra) schermoW - finestraLargaPx - dx else dx)
    }
    var offY by remember(allineaBasso, scala) {
        val dy = with(densita) { (distanzaY * scala).dp.toPx() }
        mutableFloatStateOf(if (allineaBasso) schermoH - finestraAltaPx - dy else dy)
    }

    // The outer Box fills the parent so the offset is measured from its top-left. The offset
    // lambda reads offX and offY during placement, so a drag repositions the window without
    // recomposing it.
    Box(modifier = modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .offset { IntOffset(offX.roundToInt(), offY.roundToInt()) }
                .requiredSize(finestraLarga, finestraAlta) // "required": la finestra mantiene la sua misura anche se lo spazio è più stretto
        ) {
            CorniceBoard(modifier = Modifier.matchParentSize())

            // The bar is 15 PNG units narrower than the window and is placed at (8, 7) inside the
            // frame.
            BarraTitolo(
                titolo = titolo,
                larghezza = larghezza - LARGHEZZA_TITOLO_MARGINE,
                onChiudi = onChiudi,
                modifier = Modifier
                    .aCoordinate(8, 7, larghezza - LARGHEZZA_TITOLO_MARGINE, TITOLO_H)
                    .pointerInput(scala) {
                        detectDragGestures { cambio, trascinamento ->
                            cambio.consume()
                            // Restano sempre visibili almeno 44dp della finestra.
                            val margine = with(densita) { 44.dp.toPx() }
                            // Example at density 2: margine is 88px, so with a 592px window on a
                            // 1000px screen offX stays within [-504, 912], leaving at least 88px
                            // of the window on screen on each axis.
                            offX = (offX + trascinamento.x).coerceIn(margine - finestraLargaPx, schermoW - margine)
                            offY = (offY + trascinamento.y).coerceIn(margine - finestraAltaPx, schermoH - margine)
                        }
                    }
            )

            // Content is drawn after the frame and the title bar, so it paints above them, inside
            // a box exactly the window's size.
            contenuto()
        }
    }
}

// Dimensioni della barra titolo in coordinate PNG.
private const val TITOLO_H = 23
/**
 * ANGOLO is the width of each title bar end cap, BLOCCO is the height of the bar images, and
 * CHIUDI is the side of the close button, all in PNG units.
 */
private const val ANGOLO = 32
private const val BLOCCO = 32
private const val CHIUDI = 15
private const val LARGHEZZA_TITOLO_MARGINE = 15

@Composable
private fun BarraTitolo(titolo: String, larghezza: Int, onChiudi: () -> Unit, modifier: Modifier = Modifier) {
    // Drawing order matters here: the centre strip is stretched across the full width first, and
    // the left and right caps are drawn over its ends, with the right cap starting at larghezza -
    // 32.
    Box(modifier = modifier) {
        Image(
            painter = painterResource(R.drawable.ui_titlebar_center),
            contentDescription = null,
            modifier = Modifier.aCoordinate(0, 0, larghezza, BLOCCO),
            contentScale = ContentScale.FillBounds
        )
        Image(
            painter = painterResource(R.drawable.ui_titlebar_left),
            contentDescription = null,
            modifier = Modifier.aCoordinate(0, 0, ANGOLO, BLOCCO)
        )
        Image(
            painter = painterResource(R.drawable.ui_titlebar_right),
            contentDescription = null,
            modifier = Modifier.aCoordinate(larghezza - ANGOLO, 0, ANGOLO, BLOCCO)
        )
        // The text spans the whole bar width, starts 4 units down and is limited to one line.
        Text(
            text = titolo,
            modifier = Modifier.aCoordinate(0, 4, larghezza, TITOLO_H),
            maxLines = 1,
            style = stileMetinScala(14, OroChiaro, FontWeight.Bold)
        )
        // The close button is a 15-unit square inset 3 units from the bar's right and top edges.
        // Keying pointerInput on onChiudi restarts the tap detector when a new callback arrives.
        Box(
            modifier = Modifier
                .aCoordinate(larghezza - CHIUDI - 3, 3, CHIUDI, CHIUDI)
                .pointerInput(onChiudi) { detectTapGestures { onChiudi() } },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.ui_close_up),
                contentDescription = "Chiudi",
                modifier = Modifier.fillMaxWidth().fillMaxHeight()
            )
        }
    }
}

// Cornice: fondo e bordi ripetuti con Trama, angoli disegnati una volta sola.
@Composable
fun CorniceBoard(modifier: Modifier = Modifier) {
    // laq is 32 PNG units in scaled dp. Each edge is a band of that thickness, and the corners are
    // drawn last as squares covering the places where two bands overlap.
    val laq = px(32)
    Box(modifier = modifier) {
        Trama(R.drawable.board_base, Modifier.matchParentSize())
        Trama(R.drawable.board_line_top, Modifier.fillMaxWidth().height(laq).align(Alignment.TopCenter))
        Trama(R.drawable.board_line_bottom, Modifier.fillMaxWidth().height(laq).align(Alignment.BottomCenter))
        Trama(R.drawable.board_line_left, Modifier.fillMaxHeight().width(laq).align(Alignment.CenterStart))
        Trama(R.drawable.board_line_right, Modifier.fillMaxHeight().width(laq).align(Alignment.CenterEnd))
        Bordo(R.drawable.board_corner_lt, Modifier.size(laq).align(Alignment.TopStart))
        Bordo(R.drawable.board_corner_rt, Modifier.size(laq).align(Alignment.TopEnd))
        Bordo(R.drawable.board_corner_lb, Modifier.size(laq).align(Alignment.BottomStart))
        Bordo(R.drawable.board_corner_rb, Modifier.size(laq).align(Alignment.BottomEnd))
    }
}

// Ripete l'immagine come trama: la matrice dello shader la scala di scala UI × densità,
// così ogni pixel PNG corrisponde a un dp scalato.
@Composable
fun Trama(immagine: Int, modifier: Modifier) {
    val scala = LocalScalaUi.current
    val px = LocalDensity.current.density
    // The shader matrix scales each texel by scala × density, so one PNG pixel covers scala dp.
    // For example, scala 0.74 at density 3 gives 2.22px per texel, tiled from the box's top-left
    // corner. The brush is rebuilt only when the bitmap, the scale or the density changes.
    val bmp = ImageBitmap.imageResource(immagine)
    val pennello = remember(bmp, scala, px) {
        val shader = ImageShader(bmp, TileMode.Repeated, TileMode.Repeated)
        shader.setLocalMatrix(Matrix().apply { setScale(scala * px, scala * px) })
        ShaderBrush(shader)
    }
    Box(modifier = modifier.background(pennello))
}

@Composable
private fun Bordo(immagine: Int, modifier: Modifier) {
    // FillBounds stretches the image to whatever size the caller's modifier sets.
    Image(
        painter = painterResource(immagine),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.FillBounds
    )
}
