/*
 * Collects a server host, user, password and character slot for a real game entry and passes them
 * to onReale, or hands control to the demo or back callbacks. Host, user and slot are held with
 * rememberSaveable, so they survive configuration changes, while the password lives only in
 * remember. The slot is kept as text while editing and turned into an Int only when Entra is
 * pressed.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravonor.app.api.hostDiGioco

/**
 * L'ingresso al gioco: server, utente, password e personaggio per il gioco vero,
 * oppure la dimostrazione senza server, oppure indietro.
 */
@Composable
fun GiocoAvvioScreen(
    onReale: (host: String, utente: String, password: String, slot: Int) -> Unit,
    onIndietro: () -> Unit,
    onDimostrazione: () -> Unit,
) {
    val host = rememberSaveable { mutableStateOf(hostDiGioco("gioco.example")) }
    val utente = rememberSaveable { mutableStateOf("") }
    // Stored as a String so the field can be empty while editing; the Int is derived at submit
    // time.
    val slot = rememberSaveable { mutableStateOf("0") }
    // La password resta solo in memoria.
    val password = remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Entra nel gioco", fontSize = 18.sp, color = Color(0xFFE0C070))
        // Each edit is trimmed, so leading or trailing spaces never stay in the host value that
        // onReale receives.
        OutlinedTextField(host.value, { host.value = it.trim() }, Modifier.fillMaxWidth(),
            label = { Text("Server") }, singleLine = true)
        OutlinedTextField(utente.value, { utente.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Utente") }, singleLine = true)
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // Non-digits are dropped and only the first digit kept, so pasting "12" leaves "1" and
        // "a3" leaves "3".
        OutlinedTextField(slot.value, { v -> slot.value = v.filter { it.isDigit() }.take(1) },
            Modifier.fillMaxWidth(), label = { Text("Personaggio (0-3)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // An empty slot field makes toIntOrNull return null, so slot 0 is sent. The button needs a
        // non-empty host and a non-blank user, but the password may be empty.
        Button({ onReale(host.value, utente.value, password.value, slot.value.toIntOrNull() ?: 0) },
            Modifier.fillMaxWidth(), enabled = host.value.isNotEmpty() && utente.value.isNotBlank()) {
            Text("Entra")
        }
        OutlinedButton(onDimostrazione, Modifier.fillMaxWidth()) { Text("Dimostrazione senza server") }
        TextButton(onIndietro, Modifier.fillMaxWidth()) { Text("Indietro") }
    }
}
