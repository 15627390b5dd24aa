package com.bravonor.app.api

import com.bravonor.app.data.TokenStore
import com.google.gson.Gson
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Il client verso l'API Zefiro. Ne esistono due varianti che condividono gli stessi
 * interceptor e lo stesso servizio di rinnovo:
 *
 *  - `servizio`:     il client di tutti i comandi ordinari.
 *  - `servizioGira`: lo stesso client, ma senza ritentativi automatici sulla connessione.
 */
class ZefiroClient(private val tokenStore: TokenStore) {

    /** Login e rinnovo non portano il token in testa: sono loro che i token li creano. */
    private val senzaAuth = setOf("varco", "rinnovo")

    /**
     * Applies to every request made through either client, since both share this interceptor.
     */
    private val authInterceptor = Interceptor { chain ->
        val richiesta = chain.request()
        // Only the last path segment is checked, so "gira/x/1/apri" yields "apri". A path ending
        // in "varco" or "rinnovo" is sent without a token.
        val ultimoSegmento = richiesta.url.pathSegments.lastOrNull()
        val token = tokenStore.access
        // With no stored access token, the request goes out bare, and a 401 then reaches the
        // authenticator.
        if (ultimoSegmento in senzaAuth || token == null) {
            chain.proceed(richiesta)
        } else {
            chain.proceed(richiesta.newBuilder().header("Authorization", "Bearer $token").build())
        }
    }

    /** Al 401 rinnova il token e ritenta una sola volta; se fallisce ancora svuota la sessione. */
    private val tokenAuthenticator = object : Authenticator {
        override fun authenticate(route: Route?, response: Response): Request? {
            val richiesta = response.request
            if (richiesta.url.pathSegments.lastOrNull() in senzaAuth) return null
            // A prior response means this request already got a 401 and was retried once. A second
            // 401 ends the session instead of looping.
            if (response.priorResponse != null) {
                tokenStore.svuota()
                return null
            }
            // Without a refresh token nothing can be renewed, so the 401 is passed to the caller.
            val refresh = tokenStore.refresh ?: return null
            // Serialises concurrent 401s so that only one thread calls rinnovo at a time.
            synchronized(this) {
                val correnteOra = tokenStore.access
                val usatoInPartenza = richiesta.header("Authorization")?.removePrefix("Bearer ")
                // Another thread has already renewed while this one waited. Reuse the new token
                // instead of spending the refresh token again.
                if (correnteOra != null && correnteOra != usatoInPartenza) {
                    return richiesta.newBuilder()
                        .header("Authorization", "Bearer $correnteOra").build()
                }
                // Any exception, including a network error, is treated like a refused renewal and
                // clears the session.
                val esito = try {
                    // The request goes through okHttp. Its path ends in "rinnovo", so a 401 on it
                    // returns null and does not recurse.
                    servizio.rinnovo(RichiestaRinnovo(refresh)).execute()
                } catch (e: Exception) {
                    null
                }
                val coppia = esito?.body()
                return if (esito?.isSuccessful == true && coppia != null) {
                    tokenStore.salva(coppia.access, coppia.refresh)
                    richiesta.newBuilder().header("Authorization", "Bearer ${coppia.access}").build()
                } else {
                    tokenStore.svuota()
                    null
                }
            }
        }
    }

    private val okHttp = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(authInterceptor)
        .authenticator(tokenAuthenticator)
        .build()

    /** Il client della gira è lo stesso, privato del ritentativo automatico sulla connessione. */
    private val okHttpGira = okHttp.newBuilder()
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Declared after okHttp and okHttpGira because property initialisers run in order. The
     * authenticator reads servizio only when a request runs.
     */
    val servizio: ZefiroService = costruisci(okHttp)
    val servizioGira: ZefiroService = costruisci(okHttpGira)

    private fun costruisci(client: OkHttpClient): ZefiroService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gsonApi))
        .build()
        .create(ZefiroService::class.java)
}

/** Prove e avvio: -Dbravonor.server=http://127.0.0.1:PORTA porta qui gli indirizzi dei server; senza, restano questi. */
val SERVER_LOCALE: String? get() = System.getProperty("bravonor.server")

/**
 * The trailing slash is required so that relative paths like "gira/..." resolve under /zefiro/.
 */
val BASE_URL get() = suServer("https://gioco.example/zefiro/")
val SITO get() = suServer("https://gioco.example")

fun suServer(url: String): String = SERVER_LOCALE?.let { url.replaceFirst(Regex("^\\w+://[^/]+"), it) } ?: url
/** L'host del gioco (TCP): quello del server locale, se impostato. */
fun hostDiGioco(host: String): String = SERVER_LOCALE?.let { java.net.URI(it).host } ?: host

/** Stesso Gson del client: serve anche a interpretare gli errori. */
val gsonApi = Gson()

/** Il messaggio del server; riserva tecnica solo se non arriva. */
fun messaggioErrore(t: Throwable): String = when (t) {
    is HttpException -> {
        // An error body can be read only once.
        val corpo = t.response()?.errorBody()?.string()
        val messaggioDelServer = try {
            // Gson returns null for a null body. The message field wins over the error field.
            gsonApi.fromJson(corpo, ErroreApi::class.java)?.let { it.messaggio ?: it.errore }
        } catch (_: Exception) {
            null
        }
        // Falls back to the status code, for example "Errore del server (500)".
        messaggioDelServer ?: "Errore del server (${t.code()})"
    }
    is IOException -> "Connessione assente o server non raggiungibile"
    else -> t.message ?: "Errore sconosciuto"
}
