/*
 * Shows an update dialog in Compose: it fetches the remote version once, then on every
 * recomposition decides whether the dialog should appear at all. All state lives in remembered
 * variables. These hold the fetched version, the dismissal flag, the busy flag, progress and the
 * error text, and the last three are written back by callbacks handed to avviaScaricamento. A
 * lifecycle observer bumps a counter on every resume, and that counter is the key that makes the
 * install permission be queried again. The confirm button either opens the system settings or
 * starts the download in this composable's coroutine scope.
 */
package com.bravonor.app.agg

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch

/**
 * Il dialogo che compare quando [Aggiornamenti.controlla] trova una versione remota.
 *
 * Gli stati raccontano il percorso dell'aggiornamento:
 *  - offre la nuova versione;
 *  - se l'app non ha ancora il permesso di installare, il pulsante porta alla schermata
 *    di Android e, al ritorno, il permesso viene riletto;
 *  - a permesso dato avvia lo scaricamento e ne mostra l'avanzamento.
 *
 * Se l'aggiornamento e' "obbligatorio" il dialogo non si puo' chiudere.
 */
@Composable
fun ControlloAggiornamenti() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Stays null until the fetch in LaunchedEffect assigns it, and while it is null nothing is
    // drawn.
    var remota by remember { mutableStateOf<VersioneRemota?>(null) }
    var scartato by remember { mutableStateOf(false) }
    var inCorso by remember { mutableStateOf(false) }
    // Fraction from 0 to 1. For example 0.427 becomes 42.7, which toInt truncates to "42%".
    var progresso by remember { mutableFloatStateOf(0f) }
    var errore by remember { mutableStateOf<String?>(null) }
    // cresce a ogni ON_RESUME: cosi' il permesso di installare viene riletto quando
    // l'utente torna dalle impostazioni di sistema
    var ritornoDaImpostazioni by remember { mutableStateOf(0) }

    // The Unit key runs the fetch once while this composable stays in composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        remota = Aggiornamenti.controlla(context)
    }
    val proprietario = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer and onDispose detaches the old one.
    // Any resume counts, including the first one.
    DisposableEffect(proprietario) {
        val osservatore = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) ritornoDaImpostazioni++
        }
        proprietario.lifecycle.addObserver(osservatore)
        onDispose { proprietario.lifecycle.removeObserver(osservatore) }
    }

    // The effects above are declared before these early returns, so the fetch and the observer
    // keep running even while no dialog is shown.
    val versione = remota ?: return
    // A mandatory version ignores scartato, so it can never be hidden.
    if (scartato && !versione.obbligatorio) return

    // Recomputed only when the resume counter changes. Otherwise the value cached at the last
    // resume is reused.
    val possoInstallare = remember(ritornoDaImpostazioni) { Aggiornamenti.puoInstallare(context) }

    AlertDialog(
        onDismissRequest = { if (!versione.obbligatorio && !inCorso) scartato = true },
        title = {
            Text(if (versione.obbligatorio) "Aggiornamento necessario" else "C'e' una versione nuova")
        },
        text = {
            Column {
                Text(
                    if (versione.obbligatorio)
                        "La versione ${versione.versionName} e' necessaria per entrare in gioco: " +
                            "il gioco e' cambiato e questa versione non riesce piu' a collegarsi."
                    else
                        "E' disponibile la versione ${versione.versionName}."
                )
                if (versione.note.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(versione.note)
                }
                if (!possoInstallare) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Per aggiornarsi da sola, l'app ha bisogno del tuo permesso. " +
                            "Tocca \"Aggiorna\": si apre una schermata di Android, accendi " +
                            "\"Consenti da questa origine\" e torna indietro."
                    )
                }
                if (inCorso) {
                    Spacer(Modifier.height(12.dp))
                    Text("Scaricamento in corso\u2026 ${(progresso * 100).toInt()}%")
                    Spacer(Modifier.height(6.dp))
                    // The lambda lets the indicator read progresso when it draws.
                    LinearProgressIndicator(progress = { progresso }, modifier = Modifier.fillMaxWidth())
                }
                errore?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !inCorso,
                onClick = {
                    errore = null
                    if (!possoInstallare) {
                        // No download starts here; the permission is re-read when the user comes
                        // back and the activity resumes.
                        Aggiornamenti.apriImpostazioniInstallazione(context)
                    } else {
                        // Setting the busy flag before launching disables both buttons at once and
                        // restarts the bar from zero.
                        inCorso = true
                        progresso = 0f
                        // The three setters let the download report progress, clear the busy flag
                        // and show an error.
                        scope.launch { avviaScaricamento(context, versione, { progresso = it }, { inCorso = it }, { errore = it }) }
                    }
                }
            ) { Text(if (possoInstallare) "Aggiorna" else "Consenti") }
        },
        dismissButton = {
            if (!versione.obbligatorio) {
                // Like onDismissRequest, ignoring is blocked while a download is running.
                TextButton(enabled = !inCorso, onClick = { scartato = true }) { Text("Ignora") }
            }
        }
    )
}
