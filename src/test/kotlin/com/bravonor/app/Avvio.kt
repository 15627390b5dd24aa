// The start: runs MainActivity under Robolectric (the host) with the intent extras given on the command line
// (avvio=gioco host=... utente=... password=... slot=0; none opens the account app), after starting the
// stand-ins, and writes the screen to target/avvio/NNN.png whenever it changes. secondi=N stops it after N s.
// Run: mvn -q test-compile exec:exec@avvio -Dextra="avvio=dimostrazione"
package com.bravonor.app

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.bravonor.stubs.gameserver.ServerGioco
import com.bravonor.stubs.gameserver.leggiAccount
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Avvio {
    @Test fun avvia() {
        println("stand-in: " + standIn())
        // Lo stand-in del gioco sulle sue porte; se è già avviato (exec:exec@gioco), si usa quello.
        runCatching { ServerGioco(leggiAccount(File("stubs/gameserver/account.txt"))).avvia() }
        // La scena 3D ripropone i suoi fotogrammi: avanzano solo con l'orologio.
        ShadowChoreographer.setPaused(true); ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val extra = System.getProperty("avvio.extra").orEmpty().split(' ').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName("com.bravonor.app.MainActivity") as Class<Activity>
        val intent = Intent(ApplicationProvider.getApplicationContext(), classe)
        // Il permesso delle notifiche come su un dispositivo dove l'utente l'ha già dato.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        extra.forEach { (k, v) -> if (k == "slot") intent.putExtra(k, v.toInt()) else if (k != "secondi") intent.putExtra(k, v) }
        val s = Schermo(Robolectric.buildActivity(classe, intent).setup().get())
        val fine = extra["secondi"]?.let { System.currentTimeMillis() + it.toLong() * 1000 } ?: Long.MAX_VALUE
        var ultima: ByteBuffer? = null
        var n = 0
        while (System.currentTimeMillis() < fine) {
            s.attendi()
            if (s.activity.window.decorView.width == 0) continue
            val b = s.foto()
            val pixel = ByteBuffer.allocate(b.byteCount).also { b.copyPixelsToBuffer(it); it.rewind() }
            if (pixel != ultima) { ultima = pixel; s.png("%03d".format(n++), "target/avvio", b) }
            Thread.sleep(200)
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            System.setProperty("avvio.extra", args.joinToString(" "))
            val esito = JUnitCore.runClasses(Avvio::class.java)
            esito.failures.forEach { println(it.trace) }
            System.exit(if (esito.wasSuccessful()) 0 else 1)
        }
    }
}
