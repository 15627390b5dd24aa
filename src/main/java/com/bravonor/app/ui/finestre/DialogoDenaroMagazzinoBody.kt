package com.bravonor.app.ui.finestre

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.bravonor.app.R
import com.bravonor.app.ui.OroChiaro
import com.bravonor.app.ui.Pergamena
import com.bravonor.app.ui.stileMetinScala

// Strumenti del magazzino: si digita la cifra. `Interrompi` chiude; `Deposita` mette
// nel magazzino; `Ritirata` riprende. Mostra due conteggi: quanto hai con te e
// quanto tieni nel magazzino.
internal class DialogoDenaroMagazzinoBody(
    private val nellaBorsa: Long,
    private val nelMagazzino: Long,
    private val quanto: Long,
    private val onDeposita: (Long) -> Unit,
    private val onPreleva: (Long) -> Unit,
    private val onAnnulla: () -> Unit,
    private val testo: MutableState<String>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // Casella della cifra: accetta solo cifre, al massimo 6.
        Box(
            modifier = Modifier.aCoordinate(20, 34, 61, 18),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(R.drawable.ui_param_slot_05),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
            val cifrae = stileMetinScala(12, OroChiaro, FontWeight.Bold, TextAlign.Start)
            // An edit that breaks either rule is dropped whole, not trimmed: pasting "12a" leaves
            // the old text. Empty text is kept, and six digits cap input at 999999.
            BasicTextField(
                value = testo.value,
                onValueChange = { nuovo -> if (nuovo.length <= 6 && nuovo.all { it.isDigit() }) testo.value = nuovo },
                singleLine = true,
                textStyle = cifrae,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                cursorBrush = SolidColor(OroChiaro),
                modifier = Modifier.aCoordinate(3, 2, 55, 16),
            )
        }
        val piccolo = stileMetinScala(9, Pergamena)
        // The Deposita figure is the bag total and the Ritirata figure is the stored total, each
        // the most that button can move.
        Text(
            text = "Deposita ${formattaYangMagazzino(nellaBorsa)}   Ritirata ${formattaYangMagazzino(nelMagazzino)}",
            style = piccolo,
            maxLines = 1,
            modifier = Modifier.aCoordinate(8, 56, 204, 14),
        )
        // Abilitati/spenti seguono quanto hai davvero da muovere.
        val puoDepositare = quanto > 0 && nellaBorsa > 0
        scope.TastoMedioMagazzino("Deposita", 13, 72, attivo = puoDepositare) {
            // Clamped to what is carried: quanto 500 with 300 in the bag deposits 300.
            onDeposita(minOf(quanto, nellaBorsa))
        }
        val puoPrelevare = quanto > 0 && nelMagazzino > 0
        scope.TastoMedioMagazzino("Ritirata", 79, 72, attivo = puoPrelevare) {
            // Same clamp against the stored total, so a withdrawal never exceeds nelMagazzino.
            onPreleva(minOf(quanto, nelMagazzino))
        }
        // Always enabled, so the dialog can be closed even when nothing can be moved.
        scope.TastoMedioMagazzino("Interrompi", 145, 72, attivo = true) { onAnnulla() }
    }
}
