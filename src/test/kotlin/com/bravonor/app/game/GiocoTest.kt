package com.bravonor.app.game

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GiocoTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun dimostrazione_cammina_e_bersaglia() {
        val vm = GiocoViewModel(app)
        vm.dimostrazione()
        aspetta { vm.stato.value.entita.any { it.name == "Mercante" } }
        val partenza = vm.stato.value
        assertEquals(Fase.IN_GIOCO, partenza.fase)
        assertTrue(partenza.log.any { "nessuna griglia" in it })
        vm.vaiA(partenza.x + 300f, partenza.y)
        aspetta { vm.stato.value.x > partenza.x + 299f && !vm.stato.value.inCammino }
        // Un NPC bersagliato chiede anche l'interazione, che la dimostrazione annota.
        vm.bersaglia(2)
        aspetta { vm.stato.value.log.any { "parlerei con 2" in it } }
        assertEquals(2, vm.stato.value.bersaglio)
        vm.esci()
    }

    private fun aspetta(finche: () -> Boolean) {
        repeat(500) { if (finche()) return; Thread.sleep(20) }
        error("attesa scaduta")
    }
}
