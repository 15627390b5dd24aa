// Tocchi veri (le finestre usano pointerInput, non OnClick): dita giù, ferme, mosse e su, sulla vista che
// mostra il nodo. I nodi si cercano nell'albero non unito, dove ogni testo ha il suo (in quello unito un
// dialogo è un nodo solo).
package com.bravonor.app.finestre

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.bravonor.app.Schermo
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Un punto, in pixel, della vista [v]. */
class Punto(val v: View, val x: Float, val y: Float)

/** Il nodo col testo (l'ultimo, dialoghi per ultimi), misurato e posato, e la vista che lo mostra; atteso finché compare. */
@OptIn(ExperimentalComposeUiApi::class)
private fun Schermo.nodo(testo: String): Pair<View, Rect> {
    fun cerca() = radici()
        .flatMap { v -> compose(v)?.apply { measureAndLayoutForTest() }?.semanticsOwner?.getAllSemanticsNodes(false).orEmpty().map { v to it } }
        .lastOrNull { (_, n) -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { testo in it.text } }
    attendi { cerca() != null }
    return cerca()!!.let { (v, n) -> v to n.boundsInWindow }
}

/** Il centro del nodo col testo. */
fun Schermo.su(testo: String) = nodo(testo).let { (v, r) -> Punto(v, r.center.x, r.center.y) }

/**
 * Il punto ([x],[y]) in pixel PNG di una finestra ingrandita di [ingr], preso rispetto al testo [ancora]:
 * al suo angolo in alto a sinistra, che nel titolo di una FinestraClient sta in (8, 11), o al suo centro
 * se sta in ([cx],[cy]).
 */
fun Schermo.su(ancora: String, x: Int, y: Int, ingr: Float = 1.2f, cx: Float? = null, cy: Float = 0f): Punto {
    val (v, r) = nodo(ancora)
    val s = 0.74f * ingr * activity.resources.displayMetrics.density
    return if (cx == null) Punto(v, r.left + (x - 8) * s, r.top + (y - 11) * s)
    else Punto(v, r.center.x + (x - cx) * s, r.center.y + (y - cy) * s)
}

/** Il punto ([x],[y]) in pixel della vista [dentro]. */
fun Schermo.su(dentro: View, x: Float, y: Float): Punto {
    val xy = IntArray(2).also { dentro.getLocationInWindow(it) }
    return Punto(activity.window.decorView, xy[0] + x, xy[1] + y)
}

/** Fa girare il looper per [ms] di tempo vero: le attese dei gesti contano quello. */
private fun Schermo.passa(ms: Long) {
    val fine = SystemClock.elapsedRealtime() + ms
    while (SystemClock.elapsedRealtime() < fine) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
}

private fun dito(p: Punto, giu: Long, azione: Int) {
    val e = MotionEvent.obtain(giu, SystemClock.uptimeMillis(), azione, p.x, p.y, 0)
    p.v.dispatchTouchEvent(e); e.recycle()
}

/** Tocca [p] (due volte di fila con [doppio]); un tocco singolo aspetta che non ne arrivi un secondo. */
fun Schermo.tocca(p: Punto, doppio: Boolean = false) {
    repeat(if (doppio) 2 else 1) {
        val t = SystemClock.uptimeMillis()
        dito(p, t, MotionEvent.ACTION_DOWN); dito(p, t, MotionEvent.ACTION_UP); passa(30)
    }
    passa(400)
}

fun Schermo.tocca(testo: String) = tocca(su(testo))

/** Tiene premuto l'oggetto in [da] quanto una pressione lunga consueta (0,8 s), lo porta in [a] (stessa vista) e lo lascia. */
fun Schermo.trascina(da: Punto, a: Punto) {
    val t = SystemClock.uptimeMillis()
    dito(da, t, MotionEvent.ACTION_DOWN); passa(800)
    dito(Punto(da.v, (da.x + a.x) / 2, (da.y + a.y) / 2), t, MotionEvent.ACTION_MOVE); dito(a, t, MotionEvent.ACTION_MOVE)
    dito(a, t, MotionEvent.ACTION_UP); passa(100)
}
