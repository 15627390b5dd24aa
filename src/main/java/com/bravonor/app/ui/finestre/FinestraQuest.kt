/*
 * Shows a quest as a full-screen overlay. Black bands slide in from the top and bottom while a
 * framed panel in the middle reveals the quest text one character at a time, then offers answer
 * buttons. Both animations are keyed on the quest's versione, so a new version resets the curtain
 * state and restarts the reveal from zero. FinestraQuest owns the counters and passes the revealed
 * count down to Riquadro, which draws that prefix, lets a tap jump to the end and shows the
 * buttons only once the count reaches the text length.
 */
package com.bravonor.app.ui.finestre

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bravonor.app.R
import com.bravonor.app.ui.Pergamena
import com.bravonor.app.ui.stileMetinScala
import com.bravonor.game.world.QuestView
import kotlinx.coroutines.delay

/** Velocità della tenda in dp al secondo. */
private const val VELOCITA_TENDA = 200

/** Rivelazione testo: ~55 caratteri/s. */
private const val VELOCITA_LETTERA_MS = 18L

private val FONDO_THINBOARD = Color(0f, 0f, 0f, 0.51f)
/**
 * Packed ARGB, so the leading 0x40 is the alpha and the button fill is a mostly transparent grey.
 */
private val COLORE_BOTTONE = Color(0x40999999)

/**
 * Sent to onRispondi by the lone close button; it cannot clash with a choice index while a quest
 * has at most 254 choices.
 */
private const val RISPOSTA_CHIUSURA = 254

private const val INGRANDIMENTO = 1.35f

/**
 * Overlay della quest: tenda, riquadro thinboard con il testo rivelato a lettere, risposte a bottoni.
 *
 * La tenda entra dall'alto e dal basso.
 * Il riquadro è largo 350 e alto almeno 300; il testo scorre se supera i 180.
 *
 * [onRispondi] riceve l'indice della scelta,
 * oppure [RISPOSTA_CHIUSURA] per "Chiudi" quando non ci sono scelte.
 */
@Composable
fun FinestraQuest(
    quest: QuestView,
    onRispondi: (Int) -> Unit,
) {
    val cfg = LocalConfiguration.current
    val lato = maxOf(cfg.screenWidthDp, cfg.screenHeightDp)
    val corto = minOf(cfg.screenWidthDp, cfg.screenHeightDp)
    // Half of what remains of the long side after a 16:9 area, floored at 50 and then capped at a
    // quarter of the short side; e.g. on 800x360 dp, (800-450)/2 = 175, then min(175, 90) = 90 dp.
    val tendaMax = ((lato - lato * 9 / 16) / 2)
        .coerceAtLeast(50)
        .coerceAtMost(corto / 4)

    val versione = quest.versione
    // remember keyed on versione gives each quest version a fresh state at 0. The effect then sets
    // it to 1, so the animation target moves up to tendaMax again.
    val apertura = remember(versione) { mutableIntStateOf(0) }
    LaunchedEffect(versione) { apertura.intValue = 1 }
    // Duration is height over speed: 90 dp at 200 dp/s gives 450 ms. The floor keeps the duration
    // at least 1 ms.
    val altezzaTenda by animateFloatAsState(
        targetValue = if (apertura.intValue == 1) tendaMax.toFloat() else 0f,
        animationSpec = tween(
            durationMillis = (tendaMax * 1000 / VELOCITA_TENDA).coerceAtLeast(1),
            easing = LinearEasing,
        ),
        label = "tenda",
    )

    // Trimmed once per version; the reveal counter, take() and testoFinito all measure this
    // string, not the raw quest text.
    val testo = remember(versione) { quest.testo.trim() }
    val rivelate = remember(versione) { mutableIntStateOf(0) }
    // Reveals one character every 18 ms, so a 110-character text takes about two seconds. An empty
    // text skips the loop, and the buttons show at once. A new version cancels the old loop and
    // starts this one again.
    LaunchedEffect(versione) {
        rivelate.intValue = 0
        while (rivelate.intValue < testo.length) {
            delay(VELOCITA_LETTERA_MS)
            rivelate.intValue++
        }
    }
    // Recomputed on every recomposition. It turns true when the loop ends or when a tap sets the
    // counter to the full length.
    val testoFinito = rivelate.intValue >= testo.length

    Box(Modifier.fillMaxSize()) {
        // Tende: dall'alto e dal basso.
        Banda(altezzaTenda.dp, Modifier.align(Alignment.TopCenter))
        Banda(altezzaTenda.dp, Modifier.align(Alignment.BottomCenter))

        // Contenuto (riquadro) al centro; ingrandito del 35%.
        Box(Modifier.align(Alignment.Center)) {
            // The panel is composed with the current LocalScalaUi value multiplied by 1.35; the
            // bands sit outside this call.
            ConScalaUi(LocalScalaUi.current * INGRANDIMENTO) {
                Riquadro(
                    quest = quest,
                    testo = testo,
                    rivelate = rivelate.intValue,
                    testoFinito = testoFinito,
                    onCompletaTesto = { rivelate.intValue = testo.length },
                    onRispondi = onRispondi,
                )
            }
        }
    }
}

@Composable
private fun Riquadro(
    quest: QuestView,
    testo: String,
    rivelate: Int,
    testoFinito: Boolean,
    onCompletaTesto: () -> Unit,
    onRispondi: (Int) -> Unit,
) {
    // The pointerInput block is restarted only when the quest version changes.
    Box(
        Modifier
            .width(px(RIQUADRO_W))
            .heightIn(min = px(RIQUADRO_H))
            .pointerInput(quest.versione) {
                // Un tocco mentre il testo scorre lo mostra tutto.
                detectTapGestures { if (!testoFinito) onCompletaTesto() }
            },
    ) {
        CorniceThinBoard(Modifier.matchParentSize())
        Column(Modifier.fillMaxWidth().padding(px(MARGINE))) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = px(TESTO_MAX_H))
                    .verticalScroll(rememberScrollState()),
            ) {
                // Shows only the first rivelate characters; the enclosing box caps the height at
                // TESTO_MAX_H and scrolls longer text.
                Text(
                    text = testo.take(rivelate),
                    style = stileMetinScala(12, Pergamena, FontWeight.Normal, TextAlign.Start, 17),
                )
            }
            if (testoFinito) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = px(10)),
                    verticalArrangement = Arrangement.spacedBy(px(SPAZIO_BOTTONI)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Each button reports its own index in scelte. With no choices, a single
                    // button reports RISPOSTA_CHIUSURA, labelled by tastoChiusura.
                    if (quest.scelte.isNotEmpty()) {
                        quest.scelte.forEachIndexed { i, etichetta ->
                            BottoneQuest(etichetta) { onRispondi(i) }
                        }
                    } else {
                        BottoneQuest(if (quest.tastoChiusura) "OK" else "Chiudi") {
                            onRispondi(RISPOSTA_CHIUSURA)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sizes in the units px() takes, used for the frame corners, buttons, panel and margins.
 */
private const val ANGOLO_THIN = 16
private const val BOTTONE_W = 200
private const val BOTTONE_H = 26
private const val SPAZIO_BOTTONI = 6
private const val RIQUADRO_W = 350
private const val RIQUADRO_H = 300
private const val TESTO_MAX_H = 180
private const val MARGINE = 20

/** Tenda nera alta [altezza]; assorbe i tocchi. */
@Composable
private fun Banda(altezza: Dp, modifier: Modifier) {
    // The empty tap handler consumes taps on the bands, so they do not reach what lies beneath.
    Box(
        modifier
            .fillMaxWidth()
            .height(altezza)
            .background(Color.Black)
            .pointerInput(Unit) { detectTapGestures {} },
    )
}

@Composable
private fun BottoneQuest(etichetta: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(px(BOTTONE_W), px(BOTTONE_H))
            .background(COLORE_BOTTONE)
            .pointerInput(etichetta) { detectTapGestures { onClick() } },
        contentAlignment = Alignment.Center,
    ) {
        Text(etichetta, maxLines = 1, style = stileMetinScala(12, Color.White, FontWeight.Bold))
    }
}

/**
 * Cornice thinboard:
 * fondo rgba(0,0,0,0.51) + 4 trame H/V + 4 vertici.
 */
@Composable
fun CorniceThinBoard(modifier: Modifier = Modifier) {
    val lato = px(ANGOLO_THIN)
    Box(modifier) {
        // Box children draw in order: the translucent fill first, then the four edge strips, then
        // the corners on top of the strip ends.
        Box(Modifier.matchParentSize().background(FONDO_THINBOARD))
        Trama(
            R.drawable.ui_thin_line_top,
            Modifier
                .fillMaxWidth()
                .height(lato)
                .align(Alignment.TopCenter),
        )
        Trama(
            R.drawable.ui_thin_line_bottom,
            Modifier
                .fillMaxWidth()
                .height(lato)
                .align(Alignment.BottomCenter),
        )
        Trama(
            R.drawable.ui_thin_line_left,
            Modifier
                .fillMaxHeight()
                .width(lato)
                .align(Alignment.CenterStart),
        )
        Trama(
            R.drawable.ui_thin_line_right,
            Modifier
                .fillMaxHeight()
                .width(lato)
                .align(Alignment.CenterEnd),
        )
        Pezzo(R.drawable.ui_thin_corner_lt, Modifier.size(lato).align(Alignment.TopStart))
        Pezzo(R.drawable.ui_thin_corner_rt, Modifier.size(lato).align(Alignment.TopEnd))
        Pezzo(R.drawable.ui_thin_corner_lb, Modifier.size(lato).align(Alignment.BottomStart))
        Pezzo(R.drawable.ui_thin_corner_rb, Modifier.size(lato).align(Alignment.BottomEnd))
    }
}

@Composable
private fun Pezzo(resId: Int, modifier: Modifier) {
    // FillBounds stretches the image to the square the caller sizes; the null description keeps it
    // out of accessibility services.
    Image(
        painter = painterResource(id = resId),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.FillBounds,
    )
}
