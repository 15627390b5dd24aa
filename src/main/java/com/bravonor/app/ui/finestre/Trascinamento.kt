package com.bravonor.app.ui.finestre

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import coil.compose.AsyncImage
import com.bravonor.app.api.suServer

import kotlin.math.roundToInt

/** Trasparenza di una casella il cui oggetto è in presa. */
const val ALFA_CASELLA_PRESA = 0.3f

/** Trasparenza del fantasma che si muove col dito. */
private const val ALFA_FANTASMA = 0.72f

/** Lato, in dp, di una cella del fantasma: la sua altezza si misura in celle. */
private const val CELLA_FANTASMA = 34

/** Esito della prima fase del gesto: il dito si è alzato senza spostarsi. */
private const val ESITO_ALZATO = 1

/** Esito della prima fase del gesto: il dito è scorso oltre la soglia di tocco. */
private const val ESITO_SCORSO = 2

/** Tempo entro cui un secondo tocco conta come doppio tocco. */
private const val MS_DOPPIO_TOCCO = 300L

/** Quanto si tiene premuto un oggetto prima di considerarlo preso da spostare. */
const val MS_PRESA = 500L

/** Durata dell'animazione con cui il fantasma torna al rettangolo d'origine. */
private const val MS_RITORNO = 140

private var contatoreBersagli = 0L

val LocalStatoTrascinamento: ProvidableCompositionLocal<StatoTrascinamento?> = compositionLocalOf { null }

/**
 * Il bersaglio sotto [punto], in coordinate della finestra. Se più aree lo contengono vince la più
 * piccola; a parità di area, l'ultima.
 */
fun bersaglioSotto(aree: Collection<AreaBersaglio>, punto: Offset): Bersaglio? {
    var migliore: AreaBersaglio? = null
    for (candidata in aree) {
        // Using <= lets the later of two equal areas win. The smallest area wins, so a target
        // nested inside a larger one takes precedence.
        if (candidata.rect.contains(punto) && (migliore == null || candidata.rect.area() <= migliore.rect.area())) {
            migliore = candidata
        }
    }
    return migliore?.let { Bersaglio(it.tipo, it.cella, it.dato) }
}

private fun Rect.area(): Float = width * height

/** Fornisce [stato] al contenuto e vi sovrappone il fantasma dell'oggetto in presa. */
@Composable
fun ProvidesTrascinamento(stato: StatoTrascinamento, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalStatoTrascinamento provides stato) {
        content()
        FantasmaInPresa(stato)
    }
}

/**
 * Se uno stato è già fornito più in alto e non se ne passa uno, il contenuto lo usa così com'è;
 * altrimenti si fornisce [stato], o uno nuovo.
 */
@Composable
fun ConTrascinamento(stato: StatoTrascinamento? = null, content: @Composable () -> Unit) {
    val esterno = LocalStatoTrascinamento.current
    // Reusing the outer state adds no second ghost overlay.
    if (esterno != null && stato == null) {
        content()
    } else {
        ProvidesTrascinamento(stato ?: remember { StatoTrascinamento() }, content)
    }
}

/** Lo stato fornito più in alto, o uno locale se non ce n'è. */
@Composable
fun statoTrascinamento(): StatoTrascinamento =
    LocalStatoTrascinamento.current ?: remember { StatoTrascinamento() }

@Composable
private fun FantasmaInPresa(stato: StatoTrascinamento) {
    val presa = stato.presa ?: return
    val icona = presa.icona
    val lato = CELLA_FANTASMA.dp
    // Width is always one cell. For example, 2 cells give 34 x 68 dp.
    val alto = (presa.altezzaCelle * CELLA_FANTASMA).dp

    val ritorno = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    LaunchedEffect(stato.inRitorno) {
        if (!stato.inRitorno) return@LaunchedEffect
        // Jumps first to the current finger point, since the Animatable keeps its value from the
        // previous return.
        ritorno.snapTo(stato.punto)
        ritorno.animateTo(stato.origineRect.center, tween(MS_RITORNO))
        // Ends the return only after the animation has reached the origin centre.
        stato.posa()
    }

    val disegnato = if (stato.inRitorno) ritorno.value else stato.punto
    // Centra il popup sul punto disegnato.
    val provider = remember(disegnato) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset = IntOffset(
                (disegnato.x - popupContentSize.width / 2f).roundToInt(),
                (disegnato.y - popupContentSize.height / 2f).roundToInt(),
            )
        }
    }

    Popup(
        popupPositionProvider = provider,
        properties = PopupProperties(focusable = false, clippingEnabled = false),
    ) {
        Box(Modifier.alpha(ALFA_FANTASMA)) {
            if (icona != null) {
                AsyncImage(
                    model = suServer("https://immagini.example" + icona),
                    contentDescription = null,
                    modifier = Modifier.size(lato, alto),
                    contentScale = ContentScale.FillBounds,
                )
            }
        }
    }
}

/** Rende la casella sorgente di un trascinamento, oltre che sensibile a tocco e doppio tocco. */
fun Modifier.sorgenteTrascinamento(
    presa: ItemInPresa?,
    stato: StatoTrascinamento,
    onTocco: () -> Unit = {},
    onDoppioTocco: () -> Unit = {},
): Modifier = composed {
    // Null until first placement; in that case onPresa does not grab, and drag and release are not
    // reported.
    val coordinate = remember { mutableStateOf<LayoutCoordinates?>(null) }
    this
        .onGloballyPositioned { coordinate.value = it }
        .pointerInput(presa, stato) {
            gestoCasella(
                onTocco = onTocco,
                onDoppioTocco = onDoppioTocco,
                abilitaPresa = presa != null,
                onPresa = { posizione ->
                    val coord = coordinate.value
                    if (presa != null && coord != null) {
                        // Window coordinates match the target rectangles from boundsInWindow.
                        stato.inizia(presa, coord.localToWindow(posizione), coord.boundsInWindow())
                    }
                },
                onTrascina = { posizione ->
                    coordinate.value?.let { stato.muovi(it.localToWindow(posizione)) }
                },
                onRilascia = { posizione ->
                    coordinate.value?.let { stato.rilascia(it.localToWindow(posizione)) }
                },
            )
        }
}

/** Registra il rettangolo del componente come bersaglio di rilascio finché resta in composizione. */
fun Modifier.bersaglioRilascio(
    tipo: TipoBersaglio,
    cella: Int = -1,
    stato: StatoTrascinamento,
    dato: Int = 0,
): Modifier = composed {
    // The id stays fixed across recompositions, so each re-layout overwrites the same entry;
    // onDispose removes it.
    val id = remember { prossimoIdBersaglio() }
    DisposableEffect(id) {
        onDispose { stato.dimentica(id) }
    }
    // Re-registers on every placement, so the stored rectangle follows the component.
    onGloballyPositioned { c ->
        stato.registra(id, AreaBersaglio(tipo, cella, dato, c.boundsInWindow()))
    }
}

private fun prossimoIdBersaglio(): Long = ++contatoreBersagli

/**
 * Un gesto sulla casella: se il dito resta fermo per [MS_PRESA] (solo con [abilitaPresa]) l'oggetto è
 * preso e segue il dito fino al rilascio; se il dito scorre prima, il gesto è ignorato; se si alza,
 * si attende un secondo tocco per distinguere tocco e doppio tocco.
 */
private suspend fun PointerInputScope.gestoCasella(
    onTocco: () -> Unit,
    onDoppioTocco: () -> Unit,
    abilitaPresa: Boolean,
    onPresa: (Offset) -> Unit,
    onTrascina: (Offset) -> Unit,
    onRilascia: (Offset) -> Unit,
) {
    awaitEachGesture {
        // The gesture starts even if another handler already consumed the down.
        val giu = awaitFirstDown(requireUnconsumed = false)
        val partenza = giu.position
        // Timing out (a null result) means the finger stayed down and within touch slop for the
        // whole of MS_PRESA, which starts the grab. Without abilitaPresa the wait is effectively
        // unbounded, so a grab never starts.
        val esito = withTimeoutOrNull(if (abilitaPresa) MS_PRESA else Long.MAX_VALUE) {
            var risultato = 0
            while (risultato == 0) {
                // Only the first finger is followed; changes from other pointers are ignored.
                val cambio = awaitPointerEvent().changes.firstOrNull { it.id == giu.id }
                risultato = when {
                    // A pointer that is missing from the event counts as lifted.
                    cambio == null || !cambio.pressed -> ESITO_ALZATO
                    (cambio.position - partenza).getDistance() > viewConfiguration.touchSlop -> ESITO_SCORSO
                    else -> 0
                }
            }
            risultato
        }

        when (esito) {
            null -> {
                // The grab starts at the down position, not where the finger drifted within slop.
                // Starting from it also gives onRilascia a position if the pointer vanishes at
                // once.
                var posizione = partenza
                onPresa(posizione)
                while (true) {
                    val cambio = awaitPointerEvent().changes.firstOrNull { it.id == giu.id } ?: break
                    // Consumed so that other handlers, such as a parent scroll, do not react while
                    // an item is held.
                    cambio.consume()
                    posizione = cambio.position
                    // The lift position is kept before leaving the loop, so onRilascia gets the
                    // release point, but onTrascina is not called for the up event.
                    if (!cambio.pressed) break
                    onTrascina(posizione)
                }
                onRilascia(posizione)
            }

            // Nothing in the first phase was consumed, so a parent scroll can take the gesture
            // over.
            ESITO_SCORSO -> Unit

            else -> {
                // A single tap is reported only after this wait ends without a second down, so
                // onTocco always lags the lift by up to 300 ms.
                val secondo = withTimeoutOrNull(MS_DOPPIO_TOCCO) { awaitFirstDown(requireUnconsumed = false) }
                if (secondo == null) {
                    onTocco()
                    return@awaitEachGesture
                }
                secondo.consume()
                onDoppioTocco()
                // Consuma il resto del secondo tocco fino al rilascio.
                while (true) {
                    val cambio = awaitPointerEvent().changes.firstOrNull { it.id == secondo.id } ?: break
                    cambio.consume()
                    if (!cambio.pressed) break
                }
            }
        }
    }
}
