/*
 * Defines the app's gold-on-dark palette, extra colors for equipment slots, tooltips and the three
 * empires, and one dark Material 3 color scheme. The theme composable wraps any content in
 * MaterialTheme with that scheme and TipografiaMetin.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Palette del tema: oro su fondo scuro.
val OroPrime = Color(0xFFD9A94B)
val OroChiaro = Color(0xFFF2D08A)
val NotteFonda = Color(0xFF0E0B08)
val Pergamena = Color(0xFFEAE0CF)
val LegnoScuro = Color(0xFF1C1510)
val LegnoMedio = Color(0xFF2A1F16)
val RossoErrore = Color(0xFFE05A4E)
val VerdeOnline = Color(0xFF6FBF63)
val GrigioOffline = Color(0xFF7A7166)

// Colori fuori dallo schema Material.
val SlotSfondo = Color(0xFF130E0A)
/**
 * Same RGB as OroPrime with alpha 0x33, about 20% opacity, so slot borders read as faint gold.
 */
val SlotBordo = Color(0x33D9A94B)
val VerdeBonus = Color(0xFF8FD98A)
val AzzurroSocket = Color(0xFF7FC4E0)
// Colori dei tip.
val TipTitolo = Color(0xFFF1E6C0)
val TipSpeciale = Color(0xFFFFC700)
val TipNormale = Color(0xFFC1C1C1)
val TipNegativo = Color(0xFFE57875)
val TipCondizione = Color(0xFFBEB47D)
val TipPositivo = Color(0xFF89B88D)
val TipBonusSlot = Color(0xFFB0DFB4)
val TipBonusRaro = Color(0xFFE1FAE1)
val TipSeparatore = Color(0xFF555555)
/**
 * Alpha 0xF0 keeps tooltips almost opaque over whatever lies beneath.
 */
val TipSfondo = Color(0xF00A0A0C)
val TipBordo = Color(0xFF6E6A5A)

/**
 * I colori degli Imperi.
 */
val ImperoShinsoo = Color(0xFFE0B34E)
val ImperoChunjo = Color(0xFF6FA8DC)
val ImperoJinno = Color(0xFFCF5C5C)

/**
 * Roles not listed here keep the defaults that darkColorScheme supplies.
 */
private val SchemaPrime = darkColorScheme(
    primary = OroPrime,
    onPrimary = NotteFonda,
    secondary = OroChiaro,
    onSecondary = NotteFonda,
    background = NotteFonda,
    onBackground = Pergamena,
    surface = LegnoScuro,
    onSurface = Pergamena,
    surfaceVariant = LegnoMedio,
    onSurfaceVariant = Pergamena,
    error = RossoErrore,
)

@Composable
fun PrimeTin2Theme(content: @Composable () -> Unit) {
    isSystemInDarkTheme()
    // SchemaPrime is applied whatever the system dark-mode setting is.
    MaterialTheme(
        colorScheme = SchemaPrime,
        typography = TipografiaMetin,
        content = content,
    )
}
