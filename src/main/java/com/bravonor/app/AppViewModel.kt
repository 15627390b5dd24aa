/*
 * Drives the app's screen flow and keeps it in Compose-observable state: login, account home,
 * character sheet, inventory and game screen. Each action launches a coroutine on viewModelScope,
 * calls the client's service, then swaps `schermata` for a new screen value or sets `errore`.
 * Deeper screens hold the screen they were opened from, so the back methods restore it without a
 * new request. `inCorso` blocks the login and the open actions while one of them is running.
 */
package com.bravonor.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bravonor.app.api.RichiestaLogin
import com.bravonor.app.api.ZefiroClient
import com.bravonor.app.api.messaggioErrore
import com.bravonor.app.data.TokenStore
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenStore = TokenStore(application)
    private val client = ZefiroClient(tokenStore)

    /**
     * Only this class changes it. SchedaPg keeps its Home, InventarioPg its SchedaPg, and Gioco
     * its SchedaPg in `da`; going back returns those stored values.
     */
    internal var schermata by mutableStateOf<Schermata>(Schermata.Login)
        private set

    /** Errore mostrato dalla schermata corrente, o null. */
    var errore by mutableStateOf<String?>(null)
        private set

    /** True mentre una chiamata è in corso. */
    var inCorso by mutableStateOf(false)
        private set

    /** Password di sessione oppure l'ultima ricordata. */
    var passwordDiSessione: String? = tokenStore.passwordDiGioco
        private set

    init {
        // Se c'è già una sessione salvata, prova subito a usarla.
        if (tokenStore.haSessione()) {
            // The loading screen is set before the request so that a failure in caricaHome knows
            // to fall back to Login.
            schermata = Schermata.Caricamento
            caricaHome()
        }
    }

    /** Effettua il login con login e password di gioco. */
    fun login(login: String, password: String) {
        // This stops a repeated tap from starting a second login while one is running.
        if (inCorso) return
        errore = null
        inCorso = true
        viewModelScope.launch {
            try {
                val token = client.servizio.varco(
                    RichiestaLogin(login = login.trim(), password = password)
                )
                // I token vanno salvati prima della prima chiamata autenticata.
                tokenStore.salva(token.access, token.refresh)
                val dati = client.servizio.whoami()
                // The password is stored only after whoami succeeds, so a failed login keeps the
                // previous remembered password.
                passwordDiSessione = password
                tokenStore.passwordDiGioco = password
                schermata = Schermata.Home(dati)
            } catch (e: Throwable) {
                errore = messaggioErrore(e)
            } finally {
                inCorso = false
            }
        }
    }

    /** Ricorda la password di gioco per le prossime connessioni. */
    fun ricordaPasswordDiGioco(password: String) {
        passwordDiSessione = password
        tokenStore.passwordDiGioco = password
    }

    /** Ricarica i dati dell'account. */
    fun caricaHome() {
        // This method never sets `inCorso`, so it can run alongside another request.
        errore = null
        viewModelScope.launch {
            try {
                val dati = client.servizio.whoami()
                schermata = Schermata.Home(dati)
            } catch (e: Throwable) {
                // Senza sessione valida torna al login.
                if (!tokenStore.haSessione()) {
                    schermata = Schermata.Login
                } else {
                    errore = messaggioErrore(e)
                    // The stored session is kept, but the loading screen is left for Login with
                    // the error. Any other screen stays as it is and shows the error.
                    if (schermata is Schermata.Caricamento) schermata = Schermata.Login
                }
            }
        }
    }

    fun apriScheda(server: String, pgId: Int) {
        // This does nothing unless Home is showing. The captured Home becomes the back target of
        // the sheet.
        val attuale = schermata as? Schermata.Home ?: return
        if (inCorso) return
        errore = null
        inCorso = true
        viewModelScope.launch {
            try {
                val scheda = client.servizio.scheda(server, pgId)
                schermata = Schermata.SchedaPg(scheda, attuale)
            } catch (e: Throwable) {
                errore = messaggioErrore(e)
            } finally {
                inCorso = false
            }
        }
    }

    fun apriInventario() {
        // The inventory can only be opened from a sheet. The sheet is kept so tornaAllaScheda can
        // return to it.
        val attuale = schermata as? Schermata.SchedaPg ?: return
        if (inCorso) return
        errore = null
        inCorso = true
        viewModelScope.launch {
            try {
                val inventario = client.servizio.inventario(
                    attuale.dati.server, attuale.dati.id,
                )
                schermata = Schermata.InventarioPg(inventario, attuale)
            } catch (e: Throwable) {
                errore = messaggioErrore(e)
            } finally {
                inCorso = false
            }
        }
    }

    /** Ricarica l'inventario aperto senza segnare una chiamata in corso. */
    fun ricaricaInventario() {
        val attuale = schermata as? Schermata.InventarioPg ?: return
        viewModelScope.launch {
            try {
                val inventario = client.servizio.inventario(
                    attuale.dati.server, attuale.dati.id,
                )
                // The result is applied only if the screen still equals the one captured at
                // launch. A back press during the request is therefore not undone.
                if (schermata == attuale) {
                    schermata = Schermata.InventarioPg(inventario, attuale.scheda)
                }
            } catch (e: Throwable) {
                errore = messaggioErrore(e)
            }
        }
    }

    /** Passa alla schermata di gioco per il personaggio della scheda aperta. */
    fun entraInGioco() {
        val attuale = schermata as? Schermata.SchedaPg ?: return
        // No request is made here. The account login is read from the Home stored in the sheet.
        schermata = Schermata.Gioco(
            scheda = attuale.dati,
            account = attuale.home.dati.account.login,
            da = attuale,
        )
    }

    /** Torna alla scheda dall'inventario o dal gioco. */
    fun tornaAllaScheda() {
        // On any other screen the call does nothing.
        when (val s = schermata) {
            is Schermata.InventarioPg -> schermata = s.scheda
            is Schermata.Gioco -> schermata = s.da
            else -> {}
        }
    }

    fun tornaAllaHome() {
        val attuale = schermata as? Schermata.SchedaPg ?: return
        schermata = attuale.home
    }

    fun logout() {
        // The session is cleared, so the next start skips the automatic caricaHome in init.
        tokenStore.svuota()
        passwordDiSessione = null
        errore = null
        schermata = Schermata.Login
    }
}
