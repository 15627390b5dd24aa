/*
 * Tests ZefiroClient's token handling against a MockWebServer. Commands carry the stored access
 * token as a Bearer header, varco does not, and a 401 leads to one refresh and one retry. Before
 * each test the bravonor.server property points the client at the mock server and TokenStore holds
 * a1/r1. Responses are served in the order they are queued, and takeRequest returns requests in
 * the order they arrived, so each test's queue is the expected call sequence.
 */
package com.bravonor.app.api

import androidx.test.core.app.ApplicationProvider
import com.bravonor.app.data.TokenStore
import com.bravonor.stubs.keystore.ProviderAndroidKeyStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ZefiroClientTest {
    private val server = MockWebServer()
    private lateinit var token: TokenStore
    private lateinit var client: ZefiroClient
    /**
     * Saved so that chiudi can restore or clear the property, leaving later tests in the same JVM
     * with their own address.
     */
    private val prima = System.getProperty("bravonor.server")

    @Before
    fun prepara() {
        ProviderAndroidKeyStore.registra()
        // Port 0 lets the system choose a free port, which is then read back through server.port.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("bravonor.server", "http://127.0.0.1:${server.port}")
        token = TokenStore(ApplicationProvider.getApplicationContext())
        token.salva("a1", "r1")
        client = ZefiroClient(token)
    }

    @After
    fun chiudi() {
        server.shutdown()
        if (prima == null) System.clearProperty("bravonor.server") else System.setProperty("bravonor.server", prima)
    }

    private fun risposta(codice: Int, corpo: String = "{}") = server.enqueue(MockResponse().setResponseCode(codice).setBody(corpo))
    /**
     * A token-pair body with expiry values 60 and 600, in the shape the refresh and login answers
     * use in these tests.
     */
    private fun coppia(a: String, r: String) = """{"access":"$a","refresh":"$r","access_expires_in":60,"refresh_expires_in":600}"""
    private fun autorizzazione() = server.takeRequest().getHeader("Authorization")

    @Test
    fun bearerSuiComandiENonSuVarco() = runBlocking {
        risposta(200); client.servizio.whoami()
        risposta(200, coppia("x", "y")); client.servizio.varco(RichiestaLogin("u", "p"))
        // The first request, whoami, carries a1, and the second, varco, has no header at all.
        assertEquals("Bearer a1", autorizzazione())
        assertNull(autorizzazione())
    }

    @Test
    fun un401RinnovaERitentaColNuovoToken() = runBlocking {
        // Queued replies: 401 to whoami, the pair a2/r2 to the refresh call, then 200 to the
        // retried whoami.
        risposta(401); risposta(200, coppia("a2", "r2")); risposta(200)
        client.servizio.whoami()
        assertEquals("Bearer a1", autorizzazione())
        val rinnovo = server.takeRequest()
        assertEquals("/zefiro/rinnovo", rinnovo.path)
        assertNull(rinnovo.getHeader("Authorization"))
        assertEquals("Bearer a2", autorizzazione())
        assertEquals("r2", token.refresh)
    }

    @Test
    fun unSecondo401OUnRinnovoRifiutatoSvuotanoLaSessione() = runBlocking {
        // The retry gets 401 as well, so the HttpException reaches the caller and the stored
        // session is cleared.
        risposta(401); risposta(200, coppia("a2", "r2")); risposta(401)
        assertEquals(401, runCatching { client.servizio.whoami() }.exceptionOrNull().let { (it as HttpException).code() })
        assertFalse(token.haSessione())
        token.salva("a1", "r1")
        // With a1/r1 saved again, the refresh is refused with 403. The original 401 surfaces and
        // the session is cleared again.
        risposta(401); risposta(403)
        assertEquals(401, (runCatching { client.servizio.whoami() }.exceptionOrNull() as HttpException).code())
        assertFalse(token.haSessione())
    }
}
