/*
 * Robolectric tests drive AppViewModel through its Compose screens at a fixed 360x640dp size. They
 * cover login, restoring and refreshing a saved session, logout, the character sheet and
 * inventory, tooltip colours, and entering the game. Before each test, prepara calls standIn and
 * takes the Application context, and after each test chiudiSchermi runs. State is shared through
 * TokenStore on that context, so a second AppViewModel sees the session the first one saved.
 */
package com.bravonor.app

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.bravonor.app.data.TokenStore
import com.bravonor.app.game.Fase
import com.bravonor.app.game.GiocoViewModel
import com.bravonor.app.game.SessioneService
import com.bravonor.app.ui.LoginScreen
import com.bravonor.app.ui.TipBonusRaro
import com.bravonor.app.ui.TipNegativo
import com.bravonor.app.ui.TipPositivo
import com.bravonor.stubs.gameserver.ServerGioco
import com.bravonor.stubs.gameserver.leggiAccount
import com.bravonor.stubs.rest.dati
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** L'app dell'account (AppViewModel e le sue schermate) contro lo stand-in REST. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AccountTest {
    private lateinit var ctx: Application
    @Before fun prepara() { standIn(); ctx = ApplicationProvider.getApplicationContext() }
    @After fun chiudi() = chiudiSchermi()

    /**
     * Logs in with the right credentials and waits for Home, so a test can start from the home
     * screen with a saved session.
     */
    private fun entrato(): AppViewModel = AppViewModel(ctx).also { m ->
        m.login("mario", "segreta")
        // An empty screen is enough here: it only gives a handle on which to wait until the login
        // completes.
        schermo {}.attendi { m.schermata is Schermata.Home }
    }

    /**
     * A wrong password keeps the model on Login and shows the error text. The right one reaches
     * Home and also stores the password as passwordDiGioco.
     */
    @Test fun loginConPasswordSbagliataEGiusta() {
        val m = AppViewModel(ctx)
        val s = schermo { LoginScreen(m.inCorso, m.errore, onLogin = m::login) }
        s.scrivi("Login", "mario"); s.scrivi("Password", "sbagliata"); s.clicca("Entra")
        s.attendi { s.vede("Login o password errati") }
        s.png("login-errore")
        assertTrue(m.schermata is Schermata.Login)
        s.scrivi("Password", "segreta"); s.clicca("Entra")
        s.attendi { m.schermata is Schermata.Home }
        assertEquals("Aurora", (m.schermata as Schermata.Home).dati.server[0].nome)
        assertEquals("segreta", TokenStore(ctx).passwordDiGioco)
    }

    @Test fun allAvvioRiprendeLaSessioneSalvata() {
        entrato()
        // A new model built on the saved tokens opens on Caricamento while it checks the session,
        // and reaches Home only afterwards.
        val m = AppViewModel(ctx)
        assertEquals(Schermata.Caricamento, m.schermata)
        schermo {}.attendi { m.schermata is Schermata.Home }
        // Una sessione che il server non riconosce più riporta al login.
        TokenStore(ctx).salva("vecchio", "vecchio")
        val n = AppViewModel(ctx)
        schermo {}.attendi { n.schermata is Schermata.Login }
    }

    /**
     * The access token is replaced with an invalid value before the refresh. Pressing Aggiorna
     * must then obtain a new access token and rotate the refresh token, with Home kept and no
     * error shown.
     */
    @Test fun aggiornaLaHomeRinnovandoIlTokenScaduto() {
        val m = entrato()
        val ts = TokenStore(ctx)
        val rinnovo = ts.refresh
        ts.access = "scaduto"
        val s = app(m)
        s.png("home")
        s.clicca("Aggiorna")
        s.attendi { ts.access != "scaduto" && ts.access != null }
        assertNotEquals(rinnovo, ts.refresh)
        assertTrue(m.schermata is Schermata.Home)
        assertNull(m.errore)
    }

    /**
     * Logout returns to Login at once and leaves TokenStore with no session.
     */
    @Test fun esciSvuotaLaSessione() {
        val m = entrato()
        app(m).clicca("Esci")
        assertEquals(Schermata.Login, m.schermata)
        assertTrue(!TokenStore(ctx).haSessione())
    }

    @Test fun apreLaSchedaELInventarioERicarica() {
        val m = entrato()
        val s = app(m)
        s.clicca("Lupo")
        s.attendi { s.vede("STATISTICHE") }
        s.png("scheda")
        assertEquals("Aurora", (m.schermata as Schermata.SchedaPg).dati.serverNome)
        s.clicca("Apri inventario")
        s.attendi { m.schermata is Schermata.InventarioPg }
        s.png("inventario")
        // I lati della cornice corrono per tutta l'altezza: il sinistro, in alto, ha il colore del bordo superiore.
        s.foto().let { assertEquals(it.getPixel(180, 55), it.getPixel(10, 100)) }
        val inv = m.schermata as Schermata.InventarioPg
        assertTrue(s.vede("2.500.000") && s.vede("200"))
        // Il ricaricamento porta i dati cambiati sul server e tiene la scheda da cui si torna.
        val pozioni = dati["inventari"].asJsonObject["aurora/101"].asJsonObject["inventario"].asJsonArray[0].asJsonObject
        pozioni.addProperty("count", 150)
        try {
            m.ricaricaInventario()
            s.attendi { s.vede("150") }
        } finally { pozioni.addProperty("count", 200) }
        // After the reload, the inventory screen still points to the same sheet, and going back
        // returns exactly that sheet object.
        assertEquals(inv.scheda, (m.schermata as Schermata.InventarioPg).scheda)
        s.clicca("← Indietro")
        assertEquals(inv.scheda, m.schermata)
    }

    @Test fun ilTooltipMostraLOggettoColoratoPerStileESegno() {
        val m = entrato()
        // The sheet is opened directly by server and character id instead of by clicking on the
        // home screen.
        m.apriScheda("aurora", 101); schermo {}.attendi { m.schermata is Schermata.SchedaPg }
        val s = app(m)
        s.clicca("Apri inventario")
        s.attendi { m.schermata is Schermata.InventarioPg }
        s.clicca("Spada lunga+9")
        assertTrue(s.vede("Pietra della furia+3") && s.vede("Vuoto"))
        s.png("tooltip")
        assertEquals(TipPositivo, s.colore("Forza +12"))
        assertEquals(TipNegativo, s.colore("Velocità d'attacco -5%"))
        assertEquals(TipBonusRaro, s.colore("Danno medio +8%"))
        // Clicking on a line of the open tooltip closes it, so its text is no longer shown.
        s.clicca("Danno critico +6%")
        assertTrue(!s.vede("Danno critico +6%"))
    }

    @Test fun entraInGiocoConfermandoLaPassword() {
        entrato()
        // Without a stored game password, entering the game asks for it first; confirming sets
        // passwordDiSessione and stores it again.
        TokenStore(ctx).passwordDiGioco = null
        val n = AppViewModel(ctx)
        val s = app(n)
        s.attendi { n.schermata is Schermata.Home }
        s.clicca("Lupo"); s.attendi { n.schermata is Schermata.SchedaPg }
        s.clicca("Entra in gioco")
        assertEquals("mario", (n.schermata as Schermata.Gioco).account)
        s.scrivi("Password", "segreta"); s.png("conferma-gioco"); s.clicca("Entra")
        assertEquals("segreta", n.passwordDiSessione)
        assertEquals("segreta", TokenStore(ctx).passwordDiGioco)
    }

    /**
     * A game server is started from the account file, and use closes it when the test ends.
     */
    @Test fun indietroDalGiocoNeEsceETornaAllaScheda() = ServerGioco(leggiAccount(File("stubs/gameserver/account.txt"))).avvia().use {
        val m = entrato()
        m.apriScheda("aurora", 101); schermo {}.attendi { m.schermata is Schermata.SchedaPg }
        val s = app(m)
        s.clicca("Entra in gioco")
        val a = s.activity as ComponentActivity
        val vm = ViewModelProvider(a)[GiocoViewModel::class.java]
        s.attendi { vm.stato.value.fase == Fase.IN_GIOCO }
        // The back press is followed by a wait with no condition so that pending work settles
        // before the checks.
        a.onBackPressedDispatcher.onBackPressed(); s.attendi()
        assertTrue(m.schermata is Schermata.SchedaPg)
        // La sessione è chiusa: il servizio che la tiene viva è fermato.
        assertEquals(SessioneService::class.java.name, shadowOf(ctx).nextStoppedService?.component?.className)
    }

    /**
     * Renders the whole app around the given model, for tests that click through real screens.
     */
    private fun app(m: AppViewModel) = schermo { PrimeTin2App(m) }
}
