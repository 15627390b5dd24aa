/*
 * Reads the "avvio" extra from the launch intent and uses it to pick which Compose screen to show
 * inside the app theme. It also asks for notification permission on Android 13 and later. The
 * shared SessioneViva.inPrimoPiano flag is set in onStart and cleared in onStop.
 */
package com.bravonor.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.bravonor.app.agg.ControlloAggiornamenti
import com.bravonor.app.game.SessioneViva
import com.bravonor.app.api.hostDiGioco
import com.bravonor.app.ui.PrimeTin2Theme

class MainActivity : ComponentActivity() {

    // Segnala alla sessione di gioco se l'app è in primo piano.
    override fun onStart() {
        super.onStart()
        // Set after super.onStart and cleared before super.onStop, so the flag is true only while
        // the activity is started.
        SessioneViva.inPrimoPiano = true
    }

    override fun onStop() {
        SessioneViva.inPrimoPiano = false
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Android 13+ richiede il permesso per mostrare le notifiche.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The Activity Result API requires registration before the activity reaches STARTED,
            // so this must stay in onCreate. The result callback is empty, so the app carries on
            // whether or not permission is granted.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // "ingresso": l'introduzione. "gioco": il client in diretta.
        // "dimostrazione": il gioco in modalità dimostrativa. Senza parametro si
        // apre l'app normale.
        val avvio = intent?.getStringExtra("avvio")

        setContent {
            PrimeTin2Theme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // An unrecognised value such as "xyz" falls through to PrimeTin2App, but it
                    // still skips the update check because avvio is not null. In "gioco" mode, any
                    // missing extras fall back to hostDiGioco("server.example"), empty credentials
                    // and slot 0.
                    when (avvio) {
                        "ingresso" -> IngressoGioco(onIndietro = { finish() })
                        "gioco" -> SchermataGioco(
                            dimostrazione = false,
                            host = intent?.getStringExtra("host") ?: hostDiGioco("server.example"),
                            utente = intent?.getStringExtra("utente") ?: "",
                            password = intent?.getStringExtra("password") ?: "",
                            slot = intent?.getIntExtra("slot", 0) ?: 0,
                        )
                        "dimostrazione" -> SchermataGioco(dimostrazione = true)
                        else -> PrimeTin2App()
                    }
                    // Controllo aggiornamenti: solo nell'app completa, non nel gioco.
                    if (avvio == null) ControlloAggiornamenti()
                }
            }
        }
    }
}
