package com.bravonor.app.gira

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.bravonor.app.Schermo
import com.bravonor.app.api.RichiestaLogin
import com.bravonor.app.api.SlotInv
import com.bravonor.app.api.ZefiroClient
import com.bravonor.app.data.TokenStore
import com.bravonor.app.schermo
import com.bravonor.app.standIn
import com.bravonor.app.ui.GiraBonusScreen
import com.bravonor.stubs.rest.dati
import com.bravonor.stubs.rest.gire
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** La gira dei bonus contro lo stand-in REST (nella stessa sandbox dei test dell'account, che ne condivide i dati). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GiraBonusTest {
    /**
     * The text is usually on a child of the clickable node, so the search climbs parents up to the
     * first node with OnClick; it is active unless that node is Disabled, and false if there is no
     * text or no clickable ancestor.
     */
    private fun Schermo.attivo(testo: String): Boolean {
        var n = trova(testo) ?: return false
        while (SemanticsActions.OnClick !in n.config) n = n.parent ?: return false
        return SemanticsProperties.Disabled !in n.config
    }

    @Test
    fun apreGiraFinoAFinirePietreEChiudeAllUscita() {
        standIn()
        val store = TokenStore(ApplicationProvider.getApplicationContext<Context>())
        // Logs in through the client and saves the access and refresh tokens in the store.
        runBlocking { ZefiroClient(store).servizio.varco(RichiestaLogin("mario", "segreta")) }.let { store.salva(it.access, it.refresh) }
        // Due pietre nella borsa del personaggio (ripristinata alla fine).
        val inventari = dati["inventari"].asJsonObject
        // A deep copy, because `pietra` below is a live part of this tree and is changed in place.
        val prima = inventari["aurora/101"].deepCopy()
        val pietra = inventari["aurora/101"].asJsonObject["inventario"].asJsonArray.map { it.asJsonObject }.first { it["apre_gira"]?.asBoolean == true }
        pietra.addProperty("count", 2)
        val slot = SlotInv(pietra["pos"].asInt, pietra["vnum"].asInt, 2, pietra["nome"].asString, "", 1, apreGira = true)
        val aperta = mutableStateOf(true)
        try {
            // The close callback clears `aperta`, which removes the screen from composition.
            val s = schermo { if (aperta.value) GiraBonusScreen("aurora", 101, slot) { aperta.value = false } }
            s.attendi { s.vede("Scegli l'oggetto") }
            assertTrue(s.vede("${slot.nome}: 2"))
            s.clicca("Spada lunga")
            assertTrue(s.vede("Forza +4") && s.attivo("Gira i bonus"))

            s.clicca("Gira i bonus")
            s.attendi { s.vede("Prima") }
            assertTrue(s.vede("${slot.nome}: 1") && s.vede("Bonus (giro 1)") && s.vede("Forza +4"))
            // Right after a spin the button is disabled, then it becomes active again.
            assertFalse(s.attivo("Gira ancora"))
            s.attendi { s.attivo("Gira ancora") }
            Thread.sleep(1000)

            s.clicca("Gira ancora")
            s.attendi { s.vede("Pietre finite.") }
            // The last stone is used up: the count shows 0 and the button stays disabled.
            assertTrue(s.vede("${slot.nome}: 0") && s.vede("Bonus (giro 2)") && !s.attivo("Gira ancora"))

            assertTrue(gire.isNotEmpty())
            s.clicca("←")
            s.clicca("Torna all'inventario")
            s.attendi { gire.isEmpty() }
        } finally {
            inventari.add("aurora/101", prima)
        }
    }
}
