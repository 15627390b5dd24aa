// Tocchi veri (le finestre usano pointerInput, non OnClick): un dito giù e su sul nodo col testo.
package com.bravonor.app.finestre

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.bravonor.app.Schermo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

private fun View.radice(): RootForTest? = this as? RootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.radice() }

private fun Schermo.nodo(testo: String): Pair<View, SemanticsNode> =
    (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
        .flatMap { v -> v.radice()?.semanticsOwner?.getAllSemanticsNodes(true).orEmpty().map { v to it } }
        .lastOrNull { (_, n) -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { testo in it.text } }
        ?: error("nessun nodo \"$testo\"")

private fun Schermo.dito(v: View, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, a, x, y, 0))
    // Un tocco singolo aspetta che non ne arrivi un secondo (300 ms).
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); attendi()
}

/** Tocca il centro del nodo col testo (l'ultimo trovato, dialoghi per ultimi). */
fun Schermo.tocca(testo: String) { val (v, n) = nodo(testo); dito(v, n.boundsInWindow.center.x, n.boundsInWindow.center.y) }

/**
 * Tocca il punto ([x],[y]) in pixel PNG di una finestra ingrandita di [ingr], preso rispetto al nodo col testo
 * [ancora], il cui angolo in alto a sinistra (o il centro, con [centro]) sta in ([ax],[ay]); il titolo di una
 * FinestraClient ha l'angolo in (8, 11).
 */
fun Schermo.toccaIn(ancora: String, x: Int, y: Int, ingr: Float = 1.2f, ax: Float = 8f, ay: Float = 11f, centro: Boolean = false) {
    val (v, n) = nodo(ancora)
    val s = 0.74f * ingr * activity.resources.displayMetrics.density
    val p = if (centro) n.boundsInWindow.center else n.boundsInWindow.topLeft
    dito(v, p.x + (x - ax) * s, p.y + (y - ay) * s)
}
