package com.bravonor.app.game3d

import android.app.Application
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.bravonor.app.SchermataGioco
import com.bravonor.app.finestre.su
import com.bravonor.app.finestre.tocca
import com.bravonor.app.game.GiocoViewModel
import com.bravonor.app.schermo
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class Scena3DTest {
    private fun View.superficie(): SurfaceView? = this as? SurfaceView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).superficie() } }

    // Largo abbastanza perché il Mercante, a (+400, -300) dal PG, sia sullo schermo.
    @Config(qualifiers = "w640dp-h480dp")
    @Test fun dimostrazioneIn3DToccoBersagliaECammina() {
        // I fotogrammi (che si ripropongono da soli) avanzano solo con l'orologio; i manifest cercati su questa
        // macchina, a una porta chiusa (l'impostazione torna com'era: altri test la usano per il loro stand-in).
        ShadowChoreographer.setPaused(true); ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val server = System.getProperty("bravonor.server")
        System.setProperty("bravonor.server", "http://127.0.0.1:9")
        try { gioca() } finally { if (server == null) System.clearProperty("bravonor.server") else System.setProperty("bravonor.server", server) }
    }

    private fun gioca() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vm = GiocoViewModel(app)
        vm.dimostrazione()
        val s = schermo { SchermataGioco(dimostrazione = true, vm = vm) }
        s.attendi { vm.stato.value.entita.any { it.name == "Mercante" } }
        val sv = s.activity.window.decorView.superficie()!!
        // Finché la camera non guarda il PG, il punto guardato non sta al centro dello schermo.
        s.attendi { (sv.tag as? ScenaGioco)?.puntoSuSchermo(vm.stato.value.x, 85f, vm.stato.value.y)?.let { Math.abs(it[0] - sv.width / 2f) < 1f && Math.abs(it[1] - sv.height / 2f) < 1f } == true }
        val m = vm.stato.value.entita.first { it.name == "Mercante" }
        val p = (sv.tag as ScenaGioco).puntoSuSchermo(m.x, 85f, m.y)!!
        s.tocca(s.su(sv, p[0], p[1]))
        s.attendi { vm.stato.value.bersaglio == m.vid }
        // In basso al centro c'è il suolo più vicino alla camera, a y maggiori del PG.
        val y0 = vm.stato.value.y
        s.tocca(s.su(sv, sv.width / 2f, sv.height * 0.95f))
        s.attendi { vm.stato.value.y > y0 + 10f }
        vm.esci()
    }
}
