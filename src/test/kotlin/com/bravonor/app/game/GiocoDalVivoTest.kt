/*
 * Drives GiocoViewModel against a game server started inside the test, covering login and chat, a
 * wrong password, the foreground session service and leaving with the back button. Each test opens
 * the server with `use`, so it closes when the test body ends, including on failure. Login runs in
 * the background after `entra` returns, so every check first polls the state through `aspetta` or
 * `attendi`. The service test depends on the view model having already asked for SessioneService,
 * because it takes that intent from the shadow application's queue of started services.
 */
package com.bravonor.app.game

import android.app.Application
import android.app.Notification
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.bravonor.app.IngressoGioco
import com.bravonor.app.chiudiSchermi
import com.bravonor.app.schermo
import com.bravonor.stubs.gameserver.Account
import com.bravonor.stubs.gameserver.Personaggio
import com.bravonor.stubs.gameserver.ServerGioco
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Il gioco dal vivo contro il server di gioco finto (stubs/gameserver), sulle porte fisse del view model. */
@RunWith(RobolectricTestRunner::class)
class GiocoDalVivoTest {
    /**
     * Robolectric's application context: the view models are built on it and the shadow queues of
     * started and stopped services are read from it.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Runs after every test, pass or fail.
     */
    @After fun chiudi() = chiudiSchermi()

    /**
     * An entity named Cinghiale arriving shows that world data is flowing, and only then are the
     * phase and level checked; the chat line must come back prefixed with the character's name.
     */
    @Test fun gioco_dal_vivo() = server().use {
        val vm = entra("segreta")
        vm.aspetta { vm.stato.value.entita.any { it.name == "Cinghiale" } }
        assertEquals(Fase.IN_GIOCO, vm.stato.value.fase)
        assertEquals(10, vm.stato.value.livello)
        vm.inviaMessaggio("ciao a tutti")
        vm.aspetta { vm.stato.value.chat.any { it == "Arturo: ciao a tutti" } }
        vm.esci()
    }

    /**
     * The account in `server()` has password "segreta", so this login must end in ERRORE; the
     * message is also the assertion text, so a failure shows what the server said.
     */
    @Test fun password_sbagliata() = server().use {
        val vm = entra("sbagliata")
        vm.aspetta { vm.stato.value.fase == Fase.ERRORE }
        assertTrue(vm.stato.value.messaggio, "utente o password errati" in vm.stato.value.messaggio)
    }

    @Test fun servizio_in_primo_piano_e_uscita() = server().use {
        val vm = entra("segreta")
        vm.aspetta { vm.stato.value.fase == Fase.IN_GIOCO }
        // nextStartedService removes and returns the intent the view model used to start the
        // service, so this works only after the game phase has been reached.
        val servizio = Robolectric.buildService(SessioneService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // `single()` below fails if the notification carries more than one action.
        val n = shadowOf(servizio.get()).lastForegroundNotification
        assertEquals("Arturo", n.extras.getString(Notification.EXTRA_TITLE))
        // "Esci dal gioco" chiude la sessione e ferma il servizio.
        servizio.withIntent(shadowOf(n.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        // Checked with no wait: the phase must already be FERMO once the second command returns.
        assertEquals(Fase.FERMO, vm.stato.value.fase)
        assertTrue(shadowOf(servizio.get()).isStoppedBySelf)
    }

    /**
     * Logs in through the real fields of the login screen, then reads the activity-scoped
     * GiocoViewModel to wait for the game phase; after back, the next stopped service must be
     * SessioneService.
     */
    @Test fun indietro_dall_ingresso_esce_dal_gioco() = server().use {
        val s = schermo { IngressoGioco {} }
        s.scrivi("Server", "127.0.0.1"); s.scrivi("Utente", "prova"); s.scrivi("Password", "segreta"); s.clicca("Entra")
        val a = s.activity as ComponentActivity
        val vm = ViewModelProvider(a)[GiocoViewModel::class.java]
        s.attendi { vm.stato.value.fase == Fase.IN_GIOCO }
        a.onBackPressedDispatcher.onBackPressed(); s.attendi()
        assertEquals(SessioneService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    /**
     * One account, prova/segreta, with one character, Arturo, whose level the first test expects
     * to be 10.
     */
    private fun server() = ServerGioco(mapOf("prova" to
        Account("prova", "segreta", "0000", listOf(Personaggio("Arturo", 0, 10))))).avvia()

    /**
     * Enters slot 0 as Arturo and returns at once, before the login has finished.
     */
    private fun entra(password: String) = GiocoViewModel(app).apply { entra("127.0.0.1", "prova", password, 0, "Arturo") }

    /**
     * Polls up to 1000 times with 20 ms sleeps, about 20 s; on timeout the error reports the
     * phase, the message and the last three log lines so the failure can be diagnosed.
     */
    private fun GiocoViewModel.aspetta(finche: () -> Boolean) {
        repeat(1000) { if (finche()) return; Thread.sleep(20) }
        error("attesa scaduta: ${stato.value.fase} ${stato.value.messaggio} ${stato.value.log.takeLast(3)}")
    }
}
