// Tocchi veri (le finestre usano pointerInput, non OnClick): un dito giù e su al centro del nodo.
package com.bravonor.app.finestre

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.bravonor.app.Schermo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

private fun View.radice(): RootForTest? = this as? RootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.radice() }

/** Tocca [volte] volte il nodo col testo (l'ultimo trovato, dialoghi per ultimi), spostato di [dx],[dy] px. */
fun Schermo.tocca(testo: String, volte: Int = 1, dx: Float = 0f, dy: Float = 0f) {
    val viste = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
    val (vista, nodo) = viste.flatMap { v -> v.radice()?.semanticsOwner?.getAllSemanticsNodes(true).orEmpty().map { v to it } }
        .lastOrNull { (_, n) -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { testo in it.text } }
        ?: error("nessun nodo \"$testo\"")
    val c = nodo.boundsInWindow.center
    repeat(volte) {
        val t = SystemClock.uptimeMillis()
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            vista.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), a, c.x + dx, c.y + dy, 0))
        attendi()
    }
    // Il tocco singolo aspetta che non arrivi il secondo (300 ms).
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); attendi()
}
