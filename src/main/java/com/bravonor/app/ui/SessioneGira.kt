package com.bravonor.app.ui

import android.content.Context
import com.bravonor.app.api.RichiestaChiudiGira
import com.bravonor.app.api.ZefiroClient
import com.bravonor.app.data.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Tiene traccia della gira aperta e la chiude fuori dalla composizione.
 */
object SessioneGira {

    private data class Aperta(
        val server: String,
        val pgId: Int,
        val sessione: String,
    )

    @Volatile private var aperta: Aperta? = null
    /**
     * SupervisorJob keeps one failed request from cancelling the scope and every later close.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Registra una gira appena aperta. Sostituisce quella precedente. */
    fun ricorda(server: String, pgId: Int, sessione: String) {
        aperta = Aperta(server, pgId, sessione)
    }

    /**
     * Chiude la gira, se ce n’è una aperta; altrimenti non fa nulla.
     *
     * La richiesta parte su uno scope proprio, non legato a una composizione;
     * eventuali errori vengono ignorati.
     */
    fun chiudi(contesto: Context) {
        val a = aperta ?: return
        // Cleared before the request starts, so another call does nothing until ricorda runs
        // again, and a failed close is not retried.
        aperta = null
        // Only the application context goes into the coroutine, which may outlive the caller.
        val app = contesto.applicationContext
        scope.launch {
            runCatching {
                ZefiroClient(TokenStore(app)).servizioGira
                    .giraChiudi(a.server, a.pgId, RichiestaChiudiGira(a.sessione))
            }
        }
    }
}
