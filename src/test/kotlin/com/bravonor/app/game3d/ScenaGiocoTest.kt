/*
 * Checks ScenaGioco's projection both ways: a ground point projected to the screen and cast back
 * lands where it started, and the point at eye height over the origin is drawn at the screen
 * centre. The choreographer is paused with 16 ms frames, so frames advance only when the looper is
 * idled; 40 ms lets the scene draw before projections are read.
 */
package com.bravonor.app.game3d

import android.os.Looper
import android.view.SurfaceView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ScenaGiocoTest {
    @Test fun ilPuntoDisegnatoTornaAlPuntoDelSuolo() {
        ShadowChoreographer.setPaused(true); ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val sv = SurfaceView(ApplicationProvider.getApplicationContext())
        val scena = ScenaGioco(sv.context, sv)
        // Here the view is laid out after the scene is built, in the next test before it, so both
        // orders are covered.
        sv.layout(0, 0, 800, 600)
        scena.centroX = 1000f; scena.centroY = 2000f; scena.azimut = 30f
        scena.avvia()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        val p = scena.puntoSuSchermo(1100f, 0f, 1900f)!!
        val xy = scena.puntoNelMondo(p[0], p[1])!!
        // The cast returns the two ground coordinates, matching the first and third arguments of
        // puntoSuSchermo, within half a unit.
        assertEquals(1100f, xy[0], 0.5f); assertEquals(1900f, xy[1], 0.5f)
        // Sopra l'orizzonte il raggio non scende al suolo.
        assertNull(scena.puntoNelMondo(400f, -5000f))
        scena.distruggi()
    }

    @Test fun suUnaVistaGiàMisurataIlCentroGuardatoStaAlCentroDelloSchermo() {
        ShadowChoreographer.setPaused(true); ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val sv = SurfaceView(ApplicationProvider.getApplicationContext())
        sv.layout(0, 0, 800, 600)
        val scena = ScenaGioco(sv.context, sv)
        scena.avvia()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        // An 800 × 600 view has its centre at (400, 300).
        assertArrayEquals(floatArrayOf(400f, 300f), scena.puntoSuSchermo(0f, ScenaGioco.ALTEZZA_SGUARDO, 0f), 0.5f)
        scena.distruggi()
    }
}
