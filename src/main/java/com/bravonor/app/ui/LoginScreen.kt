/*
 * Renders the sign-in form, while the caller runs the request: it passes inCorso and errore in and
 * receives the typed credentials through onLogin. The login value survives configuration changes
 * through rememberSaveable, and the password lives only in plain remembered state.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Accesso all'account: login e password; l'errore del server sotto i campi.
@Composable
fun LoginScreen(inCorso: Boolean, errore: String?, onLogin: (login: String, password: String) -> Unit) {
    // Kept in saved instance state, so rotating the device keeps the typed login.
    var login by rememberSaveable { mutableStateOf("") }
    // La password resta solo in memoria, come in ConfermaGiocoScreen.
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().imePadding().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Accedi", color = OroPrime, fontSize = 32.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(login, { login = it }, Modifier.fillMaxWidth(), label = { Text("Login") }, singleLine = true)
        Spacer(Modifier.height(8.dp))
        // PasswordVisualTransformation only masks what is displayed; the state still holds the
        // plain text that is passed to onLogin.
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        // Shown only when errore is non-null; an empty string still adds an empty padded line.
        if (errore != null) Text(errore, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(20.dp))
        // Disabled while a request is in progress and until the login has a non-space character
        // and the password has any character. A password made only of spaces is accepted, while a
        // login made only of spaces is not. Both values reach onLogin untrimmed.
        Button(
            onClick = { onLogin(login, password) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !inCorso && login.isNotBlank() && password.isNotEmpty()
        ) {
            // The spinner replaces the label, and because the button has a fixed height and full
            // width its size does not change.
            if (inCorso) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) else Text("Entra")
        }
    }
}
