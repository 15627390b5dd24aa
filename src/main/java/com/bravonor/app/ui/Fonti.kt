/*
 * Defines the app's text styling: a Tahoma family in normal and bold weights, pixel size
 * constants, a Material 3 Typography built from them, and helpers that return a TextStyle or an
 * Android Typeface. Pixel counts are passed straight to sp. The plain helpers use them unchanged,
 * while spClient and stileMetinScala multiply them by LocalScalaUi, so those two only work inside
 * composition.
 */
package com.bravonor.app.ui

import android.graphics.Typeface
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import com.bravonor.app.R
import com.bravonor.app.ui.finestre.LocalScalaUi

// Tipografia Metin: font Tahoma con dimensioni in pixel. Usare gli stili sottostanti invece di sp fissi.
val FontMetin = FontFamily(Font(R.font.tahoma, FontWeight.Normal), Font(R.font.tahomabd, FontWeight.Bold))

// Dimensioni del testo (px).
const val FONT_RIGA = 17
/**
 * Default size for both stileMetin and stileMetinScala.
 */
const val FONT_DEF = 12
const val FONT_LARGE = 14
const val FONT_SMALL = 9

/**
 * Applies no interface scale, so unlike spClient it also works outside composition.
 */
fun Int.spMetin(): TextUnit = this.sp

/**
 * The default line height is 1.35 times px, truncated, but at least px + 2: 9 gives 12, and 12
 * gives 16.
 */
private fun pmetin(px: Int, peso: FontWeight = FontWeight.Normal, line: Int = (px * 1.35f).toInt().coerceAtLeast(px + 2)) =
    TextStyle(fontSize = px.sp, fontWeight = peso, fontFamily = FontMetin, lineHeight = line.sp)

// Stili Material 3 mappati sul font Metin.
val TipografiaMetin = Typography(
    displayLarge = pmetin(40, FontWeight.Normal, 48), displayMedium = pmetin(32, FontWeight.Normal, 40), displaySmall = pmetin(28, FontWeight.Normal, 34),
    headlineLarge = pmetin(22, FontWeight.Bold, 28), headlineMedium = pmetin(18, FontWeight.Bold, 24), headlineSmall = pmetin(14, FontWeight.Bold, 20),
    titleLarge = pmetin(14, FontWeight.Bold, 20), titleMedium = pmetin(14, FontWeight.Bold, 18), titleSmall = pmetin(12, FontWeight.Bold, 16),
    bodyLarge = pmetin(14, FontWeight.Normal, 19), bodyMedium = pmetin(12, FontWeight.Normal, 17), bodySmall = pmetin(9, FontWeight.Normal, 12),
    labelLarge = pmetin(12, FontWeight.Bold, 16), labelMedium = pmetin(12, FontWeight.Medium, 14), labelSmall = pmetin(9, FontWeight.Medium, 12),
)

// Dimensione in px moltiplicata per la scala corrente dell'interfaccia.
@Composable
fun spClient(px: Int): TextUnit = (px * LocalScalaUi.current).sp

/**
 * Line height defaults to px + 4, so FONT_DEF 12 gives 16; alignment defaults to Unspecified, not
 * Center as in the scaled version.
 */
fun stileMetin(px: Int = FONT_DEF, colore: Color = Color.Unspecified, peso: FontWeight = FontWeight.Normal, allinea: TextAlign = TextAlign.Unspecified, altezzaRigaPx: Int? = null) =
    TextStyle(color = colore, fontSize = px.sp, fontWeight = peso, fontFamily = FontMetin, textAlign = allinea, lineHeight = (altezzaRigaPx ?: px + 4).sp)

// Come stileMetin, ma con dimensioni moltiplicate per la scala dell'interfaccia.
@Composable
fun stileMetinScala(px: Int = FONT_DEF, colore: Color = Color.Unspecified, peso: FontWeight = FontWeight.Normal, allinea: TextAlign = TextAlign.Center, altezzaRigaPx: Int? = null): TextStyle {
    val scala = LocalScalaUi.current
    // The scale multiplies both size and line height: px 12 at scale 1.5 gives 18 sp with a 24 sp
    // line.
    return TextStyle(color = colore, fontSize = (px * scala).sp, fontWeight = peso, fontFamily = FontMetin, textAlign = allinea, lineHeight = ((altezzaRigaPx ?: px + 4) * scala).sp)
}

// Typeface Tahoma per le API Android che disegnano il testo direttamente; ripiega su sans-serif.
@Composable
fun typefaceMetin(bold: Boolean = false): Typeface {
    val ctx = LocalContext.current
    val font = if (bold) R.font.tahomabd else R.font.tahoma
    // Keyed on context and weight, so the font loads again only when either changes; if getFont
    // returns null, the sans-serif fallback is normal style even when bold is asked for.
    return remember(ctx, bold) { ResourcesCompat.getFont(ctx, font) ?: Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL) }
}
