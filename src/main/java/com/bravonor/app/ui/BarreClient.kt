package com.bravonor.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.bravonor.app.R
import kotlinx.coroutines.delay

// Altezza di riferimento (px) della cornice HUD.
// Le coordinate dei pezzi sono in questo sistema, scalato per l'altezza disegnata.
private const val ALTA = 37f
private const val BARRA_LARGA = 95     // larghezza (px di riferimento) del liquido pieno
private const val CAP_SINISTRO = 7     // larghezza (px di riferimento) del cappello sinistro
private const val CAP_DESTRO = 4       // larghezza (px di riferimento) del cappello destro
private const val VUOTO_SOPRA = 10     // righe vuote in cima alla cornice, sopra i registri

// Righe (px di riferimento) di ogni registro.
private const val VITA_Y = 14
private const val MANA_Y = 24
private const val VIGORE_Y = 34

private const val PASSO_MS = 100L      // durata di un fotogramma dell'animazione

// I 7 fotogrammi dell'animazione di ogni liquido.
private val VITA = intArrayOf(
    R.drawable.hud_gauge_hp_1, R.drawable.hud_gauge_hp_2, R.drawable.hud_gauge_hp_3, R.drawable.hud_gauge_hp_4,
    R.drawable.hud_gauge_hp_5, R.drawable.hud_gauge_hp_6, R.drawable.hud_gauge_hp_7,
)
private val MANA = intArrayOf(
    R.drawable.hud_gauge_sp_1, R.drawable.hud_gauge_sp_2, R.drawable.hud_gauge_sp_3, R.drawable.hud_gauge_sp_4,
    R.drawable.hud_gauge_sp_5, R.drawable.hud_gauge_sp_6, R.drawable.hud_gauge_sp_7,
)
private val VIGORE = intArrayOf(
    R.drawable.hud_gauge_st_1, R.drawable.hud_gauge_st_2, R.drawable.hud_gauge_st_3, R.drawable.hud_gauge_st_4,
    R.drawable.hud_gauge_st_5, R.drawable.hud_gauge_st_6, R.drawable.hud_gauge_st_7,
)

/**
 * Le barre client vita/mana/vigore:
 * - la cornice `hud_gauge_cornice` e' disegnata in tre pezzi (cappello sinistro, centro
 *   allungato sulla larghezza, cappello destro);
 * - sopra, ogni liquido e' largo quanto il centro della cornice scalato per
 *   ([`valore`]/[`massimo`]) e cicla i 7 fotogrammi, uno ogni [`PASSO_MS`].
 * Disegna le immagini senza filtro (FilterQuality.None).
 */
@Composable
fun BarreClient(
    vita: Int,
    vitaMax: Int,
    mana: Int,
    manaMax: Int,
    vigore: Int,
    vigoreMax: Int,
    modifier: Modifier = Modifier,
    altezza: Dp = 46.dp,
) {
    val cornice = ImageBitmap.imageResource(R.drawable.hud_gauge_cornice)
    val fotogrammiVita = fotogrammi(VITA)
    val fotogrammiMana = fotogrammi(MANA)
    val fotogrammiVigore = fotogrammi(VIGORE)

    // Un fotogramma ogni PASSO_MS, in loop.
    var quale by remember { mutableIntStateOf(0) }
    // The Unit key starts the loop once, and it stops when the bars leave the composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(PASSO_MS)
            // The same index also selects from fotogrammiMana and fotogrammiVigore, so all three arrays must keep
            // the same length.
            quale = (quale + 1) % fotogrammiVita.size
        }
    }

    Canvas(modifier.height(altezza).fillMaxWidth()) {
        // For example, a canvas 74 px high gives scala 2, so the left cap is drawn 14 px wide.
        val scala = size.height / ALTA
        val inizio = CAP_SINISTRO * scala
        val fine = CAP_DESTRO * scala
        // Keeps the centre width positive even when the canvas is narrower than the two caps.
        val centrale = (size.width - inizio - fine).coerceAtLeast(1f)

        // Disegna un ritaglio [src_x,src_y,src_w,src_h] dell'immagine nel rettangolo [dst_x,dst_y,...].
        fun disegna(
            img: ImageBitmap, srcX: Int, srcY: Int, srcW: Int, srcH: Int,
            dstX: Float, dstY: Float, dstW: Float, dstH: Float,
        ) {
            // An empty bar gives a source width of 0, so nothing is drawn for it.
            if (srcW <= 0 || dstW < 1f) return
            drawImage(
                img,
                IntOffset(srcX, srcY),
                IntSize(srcW, srcH),
                IntOffset(dstX.toInt(), dstY.toInt()),
                IntSize(dstW.toInt(), dstH.toInt()),
                filterQuality = FilterQuality.None,
            )
        }

        // 2) i liquidi: larghi quanto il centro della cornice, scalato per valore/massimo.
        fun liquido(img: ImageBitmap, valore: Int, massimo: Int, y: Int) {
            // A maximum of zero or less gives an empty bar instead of dividing by zero, and the
            // clamp keeps values above the maximum or below zero inside the frame. For example, 50
            // of 200 gives f = 0.25, a source width of 23 px (95 × 0.25 truncated) and a quarter
            // of the centre width.
            val f = if (massimo > 0) (valore.toFloat() / massimo).coerceIn(0f, 1f) else 0f
            // The rows count from the top of the full image, but the frame is drawn starting at
            // row VUOTO_SOPRA, so that offset is subtracted. For example, VITA_Y 14 lands at 4 ×
            // scala.
            disegna(
                img, 0, 0, (BARRA_LARGA * f).toInt(), img.height,
                inizio, (y - VUOTO_SOPRA) * scala, centrale * f, img.height * scala,
            )
        }

        // 1) la cornice va dietro, in tre pezzi
        disegna(cornice, 0, VUOTO_SOPRA, CAP_SINISTRO, ALTA.toInt(), 0f, 0f, inizio, size.height)
        disegna(cornice, CAP_SINISTRO, VUOTO_SOPRA, BARRA_LARGA, ALTA.toInt(), inizio, 0f, centrale, size.height)
        disegna(
            cornice, CAP_SINISTRO + BARRA_LARGA, VUOTO_SOPRA, CAP_DESTRO, ALTA.toInt(),
            size.width - fine, 0f, fine, size.height,
        )

        // Liquids are drawn after the frame so that they sit on top of it.
        liquido(fotogrammiVita[quale], vita, vitaMax, VITA_Y)
        liquido(fotogrammiMana[quale], mana, manaMax, MANA_Y)
        liquido(fotogrammiVigore[quale], vigore, vigoreMax, VIGORE_Y)
    }
}

/** Carica una lista di immagini dalle risorse (un fotogramma per id). */
@Composable
private fun fotogrammi(ids: IntArray): List<ImageBitmap> = ids.map { ImageBitmap.imageResource(it) }
