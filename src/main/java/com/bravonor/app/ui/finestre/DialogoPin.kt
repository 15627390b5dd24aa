/*
 * Shows the password prompt and the change-password dialog as Compose popups drawn in fixed pixel
 * coordinates. Each dialog keeps its typed text in remembered state and renders inside
 * DialogoCentrato, which enlarges the UI scale and centres a FinestraClient frame on screen.
 * Masked fields come from CampoSegreto, which caps input at LIMITE_PIN characters, and buttons
 * come from TastoMedio. Results leave only through the onConferma and onAnnulla callbacks. The
 * password prompt only displays a rejection when the caller passes rifiutato, and the change
 * dialog stacks its own mismatch warning on top of itself.
 */
package com.bravonor.app.ui.finestre

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign

import com.bravonor.app.R
import com.bravonor.app.ui.OroChiaro
import com.bravonor.app.ui.Pergamena
import com.bravonor.app.ui.stileMetinScala

/**
 * Dialoghi della password di sicurezza (finestra 170x90, input di 61x18).
 */

/** Limite di caratteri della password. */
const val LIMITE_PIN = 6

const val TITOLO_PIN = "Password Magazzino"
private const val TITOLO_CAMBIO = "Modifica password"
const val ETICHETTA_OK = "Ok"
const val ETICHETTA_ANNULLA = "Interrompi"

private const val ETICHETTA_VECCHIA = "Vecchia password"
private const val ETICHETTA_NUOVA = "Nuova password"
private const val ETICHETTA_CONFERMA = "Conferma nuova pass"
private const val MSG_PIN_SBAGLIATO = "Hai inserito la password sbagliata."
private const val MSG_PASSWORD_DIVERSE = "Le password devono essere identiche."

// Quote del dialogo: popup 170x90, slot di 61x18, tasti 61x21.
private const val PWD_W = 170
private const val PWD_H = 90
/**
 * Extra height added to the prompt when rifiutato is true, making room for the error line at the
 * bottom, so the window becomes 90 + 16 = 106 tall.
 */
private const val RIGA_ERRORE = 16
private const val SLOT_W = 61
private const val SLOT_H = 18
/**
 * The slot's vertical offset inside the prompt; its horizontal offset of 54 is (170 - 61) / 2 =
 * 54.5 truncated, which centres the field.
 */
private const val SLOT_Y = 34
private const val TASTI_Y = 58
private const val TASTO_W = 61
private const val TASTO_H = 21

// Finestra "Modifica password": popup più alto con tre righe.
private const val CAMBIO_W = 220
private const val CAMBIO_H = 137
private const val CAMBIO_Y1 = 34
private const val CAMBIO_Y2 = 59
private const val CAMBIO_Y3 = 79
private const val CAMBIO_TASTI_Y = 103
/**
 * Shared x for all three masked fields, to the right of the 110-wide labels that start at x 25.
 */
private const val CAMBIO_SLOT_X = 135

// Finestra di avviso (password non coincidenti): compatta.
private const val AVVISO_W = 220
private const val AVVISO_H = 100

// I dialoghi usano una scala maggiore dell'interfaccia di gioco.
private const val INGRANDIMENTO_DIALOGO = 1.4f

/**
 * Shows the single-field password prompt. The typed value lives in local state, and an empty value
 * blocks both the keyboard Done action and the Ok button, so onConferma never receives "". The Ok
 * and Interrompi buttons sit at x 19 and x 90; with width 61 each, this leaves a 19-pixel margin
 * on both sides of the 170-wide window.
 */
@Composable
fun DialogoPin(
    titolo: String = TITOLO_PIN,
    rifiutato: Boolean = false,
    onConferma: (String) -> Unit,
    onAnnulla: () -> Unit,
) {
    var pin by remember { mutableStateOf("") }
    val fuoco = remember { FocusRequester() }
    // Runs once after the first composition, by which point the focusRequester modifier on the
    // field is attached, so the keyboard opens on the field straight away.
    LaunchedEffect(Unit) { fuoco.requestFocus() }
    DialogoCentrato(titolo, PWD_W, if (rifiutato) PWD_H + RIGA_ERRORE else PWD_H, onAnnulla) {
        if (rifiutato) {
            // The error line is placed 8 pixels above the original bottom edge, at y 82, and is 16
            // tall; this fits only because the window height grew to 106.
            Text(
                MSG_PIN_SBAGLIATO,
                Modifier.aCoordinate(8, PWD_H - 8, PWD_W - 16, RIGA_ERRORE),
                maxLines = 1,
                style = stileMetinScala(12, OroChiaro, allinea = TextAlign.Center),
            )
        }
        CampoSegreto(pin, { pin = it }, 54, SLOT_Y, fuoco, onDone = { if (pin.isNotEmpty()) onConferma(pin) })
        val ok = pin.isNotEmpty()
        TastoMedio(ETICHETTA_OK, 19, TASTI_Y, ok, { onConferma(pin) })
        TastoMedio(ETICHETTA_ANNULLA, 90, TASTI_Y, true, onAnnulla)
    }
}

/**
 * Shows the change-password dialog with old, new and confirmation rows. Only the first row
 * receives initial focus, and the keyboard Done action on any row does nothing; confirmation
 * happens only through Ok.
 */
@Composable
fun DialogoCambioPin(onConferma: (vecchio: String, nuovo: String) -> Unit, onAnnulla: () -> Unit) {
    var vecchio by remember { mutableStateOf("") }
    var nuovo by remember { mutableStateOf("") }
    var conferma by remember { mutableStateOf("") }
    var nonCoincidono by remember { mutableStateOf(false) }
    val fuoco = remember { FocusRequester() }
    LaunchedEffect(Unit) { fuoco.requestFocus() }
    // Le password identiche si verificano sul tasto Ok.
    val accetta = remember(onConferma) {
        {
            // A mismatch clears only the new and confirmation fields and keeps the old one. For
            // example, new "1234" and confirmation "123" shows the warning and leaves both fields
            // empty. When the values match, onConferma is still called only if the old and new
            // values are non-empty.
            if (nuovo != conferma) { nonCoincidono = true; nuovo = ""; conferma = "" }
            else if (vecchio.isNotEmpty() && nuovo.isNotEmpty()) onConferma(vecchio, nuovo)
            Unit
        }
    }
    DialogoCentrato(TITOLO_CAMBIO, CAMBIO_W, CAMBIO_H, onAnnulla) {
        RigaSegreta(ETICHETTA_VECCHIA, vecchio, { vecchio = it }, CAMBIO_Y1, fuoco)
        RigaSegreta(ETICHETTA_NUOVA, nuovo, { nuovo = it }, CAMBIO_Y2, null)
        RigaSegreta(ETICHETTA_CONFERMA, conferma, { conferma = it }, CAMBIO_Y3, null)
        val ok = vecchio.isNotEmpty() && nuovo.isNotEmpty()
        // Ok is enabled without checking the confirmation field. An empty confirmation against a
        // non-empty new password therefore takes the mismatch branch in accetta.
        TastoMedio(ETICHETTA_OK, 44, CAMBIO_TASTI_Y, ok, accetta)
        TastoMedio(ETICHETTA_ANNULLA, 114, CAMBIO_TASTI_Y, true, onAnnulla)
    }
    // The warning is composed after the main dialog, so it is drawn above it. Closing it only
    // resets the flag, and the change dialog stays open underneath.
    if (nonCoincidono) DialogoAvviso(MSG_PASSWORD_DIVERSE) { nonCoincidono = false }
}

/** Finestra di avviso compatta con un solo tasto. */
@Composable
private fun DialogoAvviso(messaggio: String, onChiudi: () -> Unit) {
    DialogoCentrato(TITOLO_CAMBIO, AVVISO_W, AVVISO_H, onChiudi) {
        Text(
            messaggio,
            Modifier.aCoordinate(10, 34, AVVISO_W - 20, 32),
            style = stileMetinScala(12, Pergamena, allinea = TextAlign.Center),
        )
        // x 79 is (220 - 61) / 2 = 79.5 truncated, which centres the single button.
        TastoMedio(ETICHETTA_OK, 79, 70, true, onChiudi)
    }
}

/** Cornice comune dei dialoghi: finestra centrata sullo schermo, ingrandita. */
@Composable
private fun DialogoCentrato(
    titolo: String,
    larghezzaPx: Int,
    altezzaPx: Int,
    onChiudi: () -> Unit,
    contenuto: @Composable BoxScope.() -> Unit,
) {
    // The dialog scale is 1.4 times the surrounding scale. Screen dp divided by this scale gives
    // the screen size in dialog pixels. For example, an 800 dp wide screen at outer scale 2 gives
    // sc 2.8 and sw 285, so a 170-wide window gets distanzaX (285 - 170) / 2 = 57.
    // coerceAtLeast(0) pins the window to the edge when the screen is smaller than the window.
    ConScalaUi(LocalScalaUi.current * INGRANDIMENTO_DIALOGO) {
        val sc = LocalScalaUi.current
        val sw = (LocalConfiguration.current.screenWidthDp / sc).toInt()
        val sh = (LocalConfiguration.current.screenHeightDp / sc).toInt()
        FinestraClient(
            titolo = titolo,
            larghezza = larghezzaPx,
            altezza = altezzaPx,
            onChiudi = onChiudi,
            distanzaX = ((sw - larghezzaPx) / 2).coerceAtLeast(0),
            distanzaY = ((sh - altezzaPx) / 2).coerceAtLeast(0),
            contenuto = contenuto,
        )
    }
}

/** Riga del dialogo di cambio password: etichetta e campo mascherato. */
@Composable
private fun BoxScope.RigaSegreta(
    etichetta: String,
    valore: String,
    onCambio: (String) -> Unit,
    y: Int,
    fuoco: FocusRequester?,
) {
    Text(
        etichetta,
        Modifier.aCoordinate(25, y + 3, 110, 18),
        maxLines = 1,
        style = stileMetinScala(12, Pergamena, allinea = TextAlign.Start),
    )
    CampoSegreto(valore, onCambio, CAMBIO_SLOT_X, y, fuoco, {})
}

/**
 * Draws a masked single-line field over the slot image. The text area is inset 3 pixels left and
 * top, giving 55x14. The FocusRequester is attached only when one is passed.
 */
@Composable
private fun BoxScope.CampoSegreto(
    valore: String,
    onCambio: (String) -> Unit,
    xPx: Int,
    yPx: Int,
    fuoco: FocusRequester?,
    onDone: () -> Unit,
) {
    Box(Modifier.aCoordinate(xPx, yPx, SLOT_W, SLOT_H)) {
        // Lo slot classico (ui_param_slot_05) fa da sfondo del campo.
        Image(
            painter = painterResource(R.drawable.ui_param_slot_05),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        // An edit that would exceed LIMITE_PIN is dropped as a whole, not truncated. Pasting
        // "1234567" into an empty field leaves it empty.
        BasicTextField(
            value = valore,
            // Le modifiche oltre il limite di caratteri vengono ignorate.
            onValueChange = { if (it.length <= LIMITE_PIN) onCambio(it) },
            modifier = Modifier
                .aCoordinate(3, 3, SLOT_W - 6, SLOT_H - 4)
                .then(if (fuoco != null) Modifier.focusRequester(fuoco) else Modifier),
            textStyle = stileMetinScala(12, OroChiaro, FontWeight.Bold, TextAlign.Start),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            cursorBrush = SolidColor(OroChiaro),
        )
    }
}

/** Tasto medio con immagine; il tocco è ignorato se il tasto non è abilitato. */
@Composable
private fun BoxScope.TastoMedio(etichetta: String, xPx: Int, yPx: Int, abilitato: Boolean, onClick: () -> Unit) {
    // pointerInput is keyed on abilitato, so the tap detector restarts whenever the enabled state
    // changes. This means the check inside the tap handler always reads the current value.
    Box(
        modifier = Modifier
            .aCoordinate(xPx, yPx, TASTO_W, TASTO_H)
            .pointerInput(etichetta, abilitato) { detectTapGestures { if (abilitato) onClick() } },
        contentAlignment = Alignment.Center,
    ) {
        // The up image marks an enabled button and the down image a disabled one. The label is
        // also dimmed to 40% alpha when the button is disabled.
        Image(
            painter = painterResource(if (abilitato) R.drawable.ui_middle_button_up else R.drawable.ui_middle_button_down),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Text(
            etichetta,
            maxLines = 1,
            style = stileMetinScala(12, if (abilitato) OroChiaro else Pergamena.copy(alpha = 0.4f), FontWeight.Bold),
        )
    }
}
