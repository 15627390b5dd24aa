/*
 * Tests the update flow against the local REST server started by ServerRest.avvia(). The tests
 * cover which remote version is offered for a given installed version code, downloading that
 * version and handing it to the package installer, a failed download, and the install-permission
 * path. Each check first writes the installed version code into Robolectric's package info, then
 * calls Aggiornamenti.controlla. scarica passes three callbacks that store progress, the running
 * flag and the error in fields, and the assertions read those fields after the blocking call
 * returns.
 */
package com.bravonor.app.agg

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.bravonor.app.api.SITO
import com.bravonor.stubs.rest.ServerRest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Il sito e' lo stand-in REST: offre la versione 2 ("1.1"), necessaria sotto la 1. Nella sandbox dei test
 * dell'account (grafica nativa): lo stand-in serve i dati della sandbox in cui parte, e quei test li cambiano.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AggiornamentiTest {
    /**
     * Runs in the initializer, so the server is asked to start before the activity below is built;
     * JUnit makes a new instance for every test.
     */
    init { ServerRest.avvia() }
    private val app = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The success test expects progress 1, inCorso false and no error, so these starting values
     * must be overwritten by the callbacks for it to pass.
     */
    private var progresso = 0f
    private var inCorso = true
    private var errore: String? = null

    private fun controlla(installata: Long) = runBlocking {
        // Only Robolectric's package info is changed, so controlla compares the remote version
        // with this number without anything being installed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = installata
        Aggiornamenti.controlla(app)
    }

    private fun scarica(v: VersioneRemota) =
        runBlocking { avviaScaricamento(app, v, { progresso = it }, { inCorso = it }, { errore = it }) }

    @Test fun controllaOffreSoloUnaVersionePiuNuovaEObbligatoriaSottoIlMinimo() {
        // With version code 2 installed, nothing newer is offered. Code 1 gets the optional "1.1",
        // and code 0 gets it as mandatory.
        assertNull(controlla(2))
        val facoltativa = controlla(1)!!
        assertEquals("1.1", facoltativa.versionName)
        assertFalse(facoltativa.obbligatorio)
        assertTrue(facoltativa.note.isNotEmpty())
        assertTrue(controlla(0)!!.obbligatorio)
    }

    @Test fun loScaricamentoArrivaAllInstallatoreConLUriDelFileProvider() {
        scarica(controlla(1)!!)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer gets a FileProvider content URI rather than a file path, and the flag
        // grants it read access to that URI.
        assertEquals("content://com.bravonor.app.aggiornamenti/aggiornamenti/aggiornamento.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The bytes read back through the content resolver must equal this file, which the test
        // expects the server to send as the APK.
        val pacchetto = File("target/resources.ap_").readBytes()
        assertTrue(pacchetto.contentEquals(app.contentResolver.openInputStream(intent.data!!)!!.readBytes()))
        assertEquals(1f, progresso)
        assertFalse(inCorso)
        assertNull(errore)
    }

    @Test fun unoScaricamentoFallitoMostraLErroreENonInstalla() {
        // This URL has no file behind it. The download fails, so no installer intent is started,
        // the error callback is set and inCorso falls back to false.
        scarica(VersioneRemota("1.1", false, "", "$SITO/app/manca.apk"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertNotNull(errore)
        assertFalse(inCorso)
    }

    @Test fun senzaPermessoSiApronoLeImpostazioniDiAndroid() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(Aggiornamenti.puoInstallare(app))
        Aggiornamenti.apriImpostazioniInstallazione(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.bravonor.app", intent.dataString)
        // Setting the flag back to true and checking again shows that puoInstallare follows the
        // package manager in both directions.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(Aggiornamenti.puoInstallare(app))
    }
}
