// Test helper (shared): Compose under Robolectric without ui-test. Finds nodes by text through the roots'
// semantics (activity and shown dialogs), clicks and types through SemanticsActions, runs the main looper
// while background calls finish, and writes the screen as a PNG under target/schermi/.
package com.bravonor.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.core.view.children
import com.bravonor.app.ui.PrimeTin2Theme
import com.bravonor.stubs.keystore.ProviderAndroidKeyStore
import com.bravonor.stubs.rest.ServerRest
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/** Keystore e stand-in (REST): da chiamare prima di usare il codice dell'app; restituisce l'indirizzo del server. */
fun standIn(): String { ProviderAndroidKeyStore.registra(); return ServerRest.avvia() }

/** Un'activity di prova che mostra [contenuto] nel tema dell'app. */
fun schermo(contenuto: @Composable () -> Unit): Schermo {
    val c = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { aperti += it }
    c.get().setContent { PrimeTin2Theme(contenuto) }
    return Schermo(c.get()).apply { attendi() }
}

/** Da chiamare a fine prova (@After): toglie il contenuto (la composizione si chiude e il visore 3D ferma i suoi
 * fotogrammi), chiude le activity aperte e lascia finire i loro fotogrammi, così il dispatcher di Compose (unico
 * per la sandbox) non resta in attesa di un fotogramma perso nel reset. */
private val aperti = mutableListOf<ActivityController<*>>()
fun chiudiSchermi() {
    aperti.forEach { it.get().findViewById<ViewGroup>(android.R.id.content)?.removeAllViews(); it.pause().stop().destroy() }
    aperti.clear()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

class Schermo(val activity: Activity) {
    fun radici(): List<View> = listOf(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
    fun compose(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { compose(it) }
    private fun SemanticsNode.testi() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Tutti i nodi (albero unito), dialoghi per ultimi. */
    fun nodi(): List<SemanticsNode> = radici().mapNotNull { compose(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
    fun trova(testo: String): SemanticsNode? = nodi().lastOrNull { n -> n.testi().any { testo in it } }
    fun vede(testo: String) = trova(testo) != null

    /** Tocca il nodo col testo (o il primo antenato cliccabile). */
    fun clicca(testo: String) {
        var n = trova(testo) ?: error("nessun nodo \"$testo\"")
        while (SemanticsActions.OnClick !in n.config) n = n.parent ?: error("\"$testo\" non è cliccabile")
        n.config[SemanticsActions.OnClick].action!!()
        attendi()
    }

    /** Il colore del testo [testo] (albero non unito). */
    fun colore(testo: String): Color {
        val n = radici().mapNotNull { compose(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }.last { n -> n.testi().any { testo == it } }
        return mutableListOf<TextLayoutResult>().also { n.config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0].layoutInput.style.color
    }

    /** Scrive nel campo di testo con l'etichetta data. */
    fun scrivi(etichetta: String, valore: String) {
        val n = nodi().last { n -> SemanticsActions.SetText in n.config && n.testi().any { etichetta in it } }
        n.config[SemanticsActions.SetText].action!!(AnnotatedString(valore))
        attendi()
    }

    /** Fa girare il looper principale (e il tempo) finché [finche] è vero; fallisce dopo 15 s. */
    fun attendi(finche: () -> Boolean = { true }) {
        val fine = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < fine) {
            // Come idleFor(20 ms), ma con al più 300 compiti: un fotogramma che si ripropone da solo (il visore
            // 3D) ne tiene sempre uno pronto allo stesso istante.
            val l = shadowOf(Looper.getMainLooper())
            val fino = SystemClock.uptimeMillis() + 20
            var k = 0
            while (k++ < 300) {
                val t = l.nextScheduledTaskTime.toMillis()
                if (t == 0L || t > fino) break
                l.runOneTask()
            }
            if (SystemClock.uptimeMillis() < fino) ShadowSystemClock.advanceBy(Duration.ofMillis(fino - SystemClock.uptimeMillis()))
            if (finche()) return
            Thread.sleep(10)
        }
        error("attesa scaduta: " + nodi().flatMap { it.testi() })
    }

    /** Lo schermo: l'activity, con sopra l'eventuale dialogo. */
    fun foto(): Bitmap {
        val v = activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        radici().forEach { r -> c.save(); c.translate((v.width - r.width) / 2f, (v.height - r.height) / 2f); r.draw(c); c.restore() }
        return b
    }

    /** Scrive [cartella]/[nome].png. */
    fun png(nome: String, cartella: String = "target/schermi", b: Bitmap = foto()) {
        File(cartella).mkdirs()
        File("$cartella/$nome.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
