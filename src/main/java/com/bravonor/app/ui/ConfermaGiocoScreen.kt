/*
 * Shows a centred screen that asks for the account password before entering the game, with the
 * character name, level and account shown above the field. The typed password lives only in local
 * remembered state. It leaves this screen only through onEntra when the button is pressed, and
 * that button stays disabled while the field is empty. onIndietro is passed unchanged to the back
 * button.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Conferma della password dell'account prima di entrare in gioco.

@Composable
fun ConfermaGiocoScreen(
    nomePg: String,
    livello: Int,
    account: String,
    onEntra: (password: String) -> Unit,
    onIndietro: () -> Unit
) {
    // Remembered so typed text survives recomposition; it starts empty, so Entra starts disabled,
    // and it resets when the screen leaves composition.
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = nomePg,
            color = OroPrime,
            fontSize = 32.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp
        )
        // Level 12 and account "acc1" give "livello 12 · acc1".
        Text(
            text = "livello $livello · $account",
            color = Pergamena.copy(alpha = 0.6f),
            fontSize = 13.sp
        )
        Spacer(Modifier.height(28.dp))
        Text(
            "Per entrare in gioco serve la password dell'account.",
            color = Pergamena.copy(alpha = 0.7f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        // The visual transformation masks only what is drawn, and the state still holds the plain
        // text. The Password keyboard type and Done action only shape the soft keyboard.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            )
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = { onEntra(password) },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = password.isNotEmpty()
        ) {
            Text("Entra")
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onIndietro) {
            Text("Indietro")
        }
    }
}
