/*
 * Checks that VisualizzatorePg, given no model from the site for class "sura", reports the reason
 * through onModelloCambiato and still shows a TextureView with the class model.
 */
package com.bravonor.app.ui

import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class VisualizzatorePgTest {
    /**
     * Depth-first search for the first TextureView below this view.
     */
    private fun View.trova(): TextureView? = this as? TextureView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).trova() } }

    @Test fun senzaModelloDalSitoMostraQuelloDellaClasse() {
        // I fotogrammi (che si ripropongono da soli) avanzano solo con l'orologio.
        ShadowChoreographer.setPaused(true); ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        var ripiego: String? = null
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { VisualizzatorePg(null, "sura", onModelloCambiato = { ripiego = it }) }
        // Up to 100 rounds of a 10 ms sleep plus a 20 ms looper advance, stopping once a
        // TextureView appears; there is no failure on timeout, and the asserts below catch it.
        repeat(100) { if (act.window.decorView.trova() == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) } }
        // The callback receives the reason as text.
        assertEquals("il sito non ha ancora il modello di questo personaggio", ripiego)
        assertTrue(act.window.decorView.trova() != null)
    }
}
