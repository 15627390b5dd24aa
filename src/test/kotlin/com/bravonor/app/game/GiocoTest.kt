/*
 * Exercises the game UI under Robolectric: walking and targeting by touch on the demo map,
 * settings toggled in their panel surviving a fresh read, and taps in the panels' margins not
 * firing their close callbacks. Touches are real MotionEvents sent through the finestre helpers,
 * and every wait polls the view model's state.
 */
package com.bravonor.app.game

import android.app.Application
import android.view.View
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.bravonor.app.Schermo
import com.bravonor.app.chiudiSchermi
import com.bravonor.app.finestre.Punto
import com.bravonor.app.finestre.su
import com.bravonor.app.finestre.tocca
import com.bravonor.app.schermo
import com.bravonor.app.ui.GiocoScreen
import com.bravonor.app.ui.PannelloImpostazioni
import com.bravonor.app.ui.PannelloPersonaggio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class GiocoTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    @After fun chiudi() = chiudiSchermi()

    @Test fun dimostrazione_sulla_mappa() {
        val vm = GiocoViewModel(app)
        vm.dimostrazione()
        // The screen is composed only once the demo world holds the Mercante, so his position is
        // known.
        aspetta { vm.stato.value.entita.any { it.name == "Mercante" } }
        val s = schermo { val st by vm.stato.collectAsState(); GiocoScreen(st, vm::vaiA, {}, vm::bersaglia, vm::raccogli) }
        val partenza = vm.stato.value
        // The demo has no grid, and its log records this.
        assertTrue(partenza.log.any { "nessuna griglia" in it })
        // 60 px a destra del centro, a zoom 1, sono 300 unità.
        s.tocca(60f, 0f)
        // 299 rather than 300 leaves room for float rounding; walking must also have stopped
        // before the next tap.
        aspetta { vm.stato.value.x > partenza.x + 299f && !vm.stato.value.inCammino }
        s.attendi()
        // Il Mercante (un NPC) sta a (+400, -300) dalla partenza: toccarlo lo bersaglia e chiede l'interazione.
        val io = vm.stato.value
        // Dividing by 5 turns world units into px at zoom 1, and the offset is taken from the
        // player's current position because the map is centred on it. If the player now stands at
        // partenza.x + 300, the tap lands (400 − 300) / 5 = 20 px right and −300 / 5 = −60 px up.
        s.tocca((partenza.x + 400f - io.x) / 5f, (partenza.y - 300f - io.y) / 5f)
        // 2 in this log line is the Mercante's vid, which must also become the target.
        aspetta { vm.stato.value.log.any { "parlerei con 2" in it } }
        assertEquals(2, vm.stato.value.bersaglio)
        vm.esci()
    }

    @Test fun impostazioni_salvate() {
        val imp = Impostazioni(app)
        val s = schermo { PannelloImpostazioni(imp, {}, {}) }
        // Il primo interruttore è "Attacca al tocco sul mostro".
        s.nodi().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        // Lets the change settle before a second Impostazioni reads it back.
        s.attendi()
        // The reread expects SCALA_MAX, so 2 is either the maximum itself or is limited to it.
        imp.scalaFinestre = 2f
        // A new instance, so both values must come from storage and not from memory.
        val riletta = Impostazioni(app)
        assertFalse(riletta.attaccoSuSelezione)
        assertEquals(Impostazioni.SCALA_MAX, riletta.scalaFinestre)
    }

    // Largo quanto i pannelli: a 10 dp dal bordo sinistro si tocca il margine interno del pannello.
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun un_tocco_nel_margine_dei_pannelli_non_li_chiude() {
        // Counts calls to either panel's close callback; any tap that closes a panel makes it
        // non-zero.
        var chiusi = 0
        // Taps 10 dp from the left edge, converted to px with the density, at the height of the
        // given text.
        fun Schermo.margine(testo: String) = su(testo).let { tocca(Punto(it.v, 10f * activity.resources.displayMetrics.density, it.y)) }
        schermo { PannelloImpostazioni(Impostazioni(app), { chiusi++ }, {}) }.margine("Alberi")
        schermo { PannelloPersonaggio(StatoGioco(), null) { chiusi++ } }.margine("Vita")
        assertEquals(0, chiusi)
    }

    /** Un tocco a (dx, dy) px dal centro della mappa. */
    private fun Schermo.tocca(dx: Float, dy: Float) {
        val c = activity.findViewById<View>(android.R.id.content)!!
        // The offsets are measured from the centre of the content view, converted into a point in
        // that view.
        tocca(su(c, c.width / 2f + dx, c.height / 2f + dy))
    }

    private fun aspetta(finche: () -> Boolean) {
        // 500 tries 20 ms apart, about 10 s.
        repeat(500) { if (finche()) return; Thread.sleep(20) }
        error("attesa scaduta")
    }
}
