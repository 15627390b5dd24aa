package com.bravonor.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bravonor.app.data.TokenStore
import com.bravonor.app.ui.ConfermaGiocoScreen
import com.bravonor.app.ui.HomeScreen
import com.bravonor.app.ui.LoginScreen
import com.bravonor.stubs.rest.dati
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** L'app dell'account (AppViewModel e le sue schermate) contro lo stand-in REST. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AccountTest {
    private lateinit var app: Application
    @Before fun prepara() { standIn(); app = ApplicationProvider.getApplicationContext() }

    private fun entrato(): AppViewModel = AppViewModel(app).also { m ->
        m.login("mario", "segreta")
        schermo {}.attendi { m.schermata is Schermata.Home }
    }

    @Test fun loginConPasswordSbagliataEGiusta() {
        val m = AppViewModel(app)
        val s = schermo { LoginScreen(m.inCorso, m.errore, onLogin = m::login) }
        s.scrivi("Login", "mario"); s.scrivi("Password", "sbagliata"); s.clicca("Entra")
        s.attendi { s.vede("Login o password errati") }
        s.png("login-errore")
        assertTrue(m.schermata is Schermata.Login)
        s.scrivi("Password", "segreta"); s.clicca("Entra")
        s.attendi { m.schermata is Schermata.Home }
        assertEquals("Aurora", (m.schermata as Schermata.Home).dati.server[0].nome)
        assertEquals("segreta", TokenStore(app).passwordDiGioco)
    }

    @Test fun allAvvioRiprendeLaSessioneSalvata() {
        entrato()
        val m = AppViewModel(app)
        assertEquals(Schermata.Caricamento, m.schermata)
        schermo {}.attendi { m.schermata is Schermata.Home }
        // Una sessione che il server non riconosce più riporta al login.
        TokenStore(app).salva("vecchio", "vecchio")
        val n = AppViewModel(app)
        schermo {}.attendi { n.schermata is Schermata.Login }
    }

    @Test fun aggiornaLaHomeRinnovandoIlTokenScaduto() {
        val m = entrato()
        val ts = TokenStore(app)
        val rinnovo = ts.refresh
        ts.access = "scaduto"
        val s = schermo { (m.schermata as? Schermata.Home)?.let { HomeScreen(it.dati, m.errore, m::apriScheda, m::caricaHome, m::logout) } }
        s.png("home")
        s.clicca("Aggiorna")
        s.attendi { ts.access != "scaduto" && ts.access != null }
        assertNotEquals(rinnovo, ts.refresh)
        assertTrue(m.schermata is Schermata.Home)
        assertNull(m.errore)
    }

    @Test fun esciSvuotaLaSessione() {
        val m = entrato()
        val s = schermo { (m.schermata as? Schermata.Home)?.let { HomeScreen(it.dati, m.errore, m::apriScheda, m::caricaHome, m::logout) } }
        s.clicca("Esci")
        assertEquals(Schermata.Login, m.schermata)
        assertTrue(!TokenStore(app).haSessione())
    }

    @Test fun apreLaSchedaELInventario() {
        val m = entrato()
        val s = schermo { (m.schermata as? Schermata.Home)?.let { HomeScreen(it.dati, m.errore, m::apriScheda, m::caricaHome, m::logout) } }
        s.clicca("Lupo")
        s.attendi { m.schermata is Schermata.SchedaPg }
        assertEquals("Aurora", (m.schermata as Schermata.SchedaPg).dati.serverNome)
        m.apriInventario()
        s.attendi { m.schermata is Schermata.InventarioPg }
        val inv = m.schermata as Schermata.InventarioPg
        assertEquals(3, inv.dati.inventario.size)
        // Il ricaricamento porta i dati cambiati sul server e tiene la scheda da cui si torna.
        val suServer = dati["inventari"].asJsonObject["aurora/101"].asJsonObject
        suServer.addProperty("yang", 7)
        try {
            m.ricaricaInventario()
            s.attendi { (m.schermata as Schermata.InventarioPg).dati.yang == 7L }
        } finally { suServer.addProperty("yang", 2500000) }
        assertEquals(inv.scheda, (m.schermata as Schermata.InventarioPg).scheda)
    }

    @Test fun entraInGiocoConfermandoLaPassword() {
        val m = entrato()
        m.logout(); m.login("mario", "segreta")
        schermo {}.attendi { m.schermata is Schermata.Home }
        TokenStore(app).passwordDiGioco = null
        m.apriScheda("aurora", 101); schermo {}.attendi { m.schermata is Schermata.SchedaPg }
        m.entraInGioco()
        val g = m.schermata as Schermata.Gioco
        assertEquals("mario", g.account)
        val s = schermo { ConfermaGiocoScreen(g.scheda.nome, g.scheda.livello, g.account, onEntra = m::ricordaPasswordDiGioco, onIndietro = m::tornaAllaScheda) }
        s.scrivi("Password", "segreta"); s.png("conferma-gioco"); s.clicca("Entra")
        assertEquals("segreta", m.passwordDiSessione)
    }
}
