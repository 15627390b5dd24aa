package com.bravonor.app.agg

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class ScaricamentoTest {
    private val app = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = MockWebServer()
    private var progresso = 0f
    private var inCorso = true
    private var errore: String? = null

    @After fun ferma() = server.shutdown()

    private fun scarica(risposta: MockResponse) {
        server.enqueue(risposta)
        val v = VersioneRemota("2.0", false, "", server.url("/app/bravonor-2.apk").toString())
        runBlocking { avviaScaricamento(app, v, { progresso = it }, { inCorso = it }, { errore = it }) }
    }

    @Test fun loScaricamentoArrivaAllInstallatoreConLUriDelFileProvider() {
        val pacchetto = ByteArray(200_000) { it.toByte() }
        scarica(MockResponse().setBody(Buffer().write(pacchetto)))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.bravonor.app.aggiornamenti/aggiornamenti/aggiornamento.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(pacchetto.contentEquals(app.contentResolver.openInputStream(intent.data!!)!!.readBytes()))
        assertEquals(1f, progresso)
        assertFalse(inCorso)
        assertNull(errore)
    }

    @Test fun unoScaricamentoFallitoMostraLErroreENonInstalla() {
        scarica(MockResponse().setResponseCode(404))
        assertNull(shadowOf(app).nextStartedActivity)
        assertNotNull(errore)
        assertFalse(inCorso)
    }

    @Test fun senzaPermessoSiApronoLeImpostazioniDiAndroid() {
        shadowOf(app.application.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(Aggiornamenti.puoInstallare(app))
        Aggiornamenti.apriImpostazioniInstallazione(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.bravonor.app", intent.dataString)
        shadowOf(app.application.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(Aggiornamenti.puoInstallare(app))
    }
}
