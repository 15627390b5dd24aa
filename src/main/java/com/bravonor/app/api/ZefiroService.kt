package com.bravonor.app.api

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Il prefisso "/zefiro" sta interamente nella baseUrl di ZefiroClient:
 * qui ogni percorso è relativo alla base.
 *
 * Tutti i metodi tranne `rinnovo` sono `suspend`; `rinnovo` è sincrono perché lo usa
 * l'Authenticator di OkHttp.
 */
interface ZefiroService {

    // ── login / sessione ────────────────────────────

    @POST("varco")
    suspend fun varco(@Body body: RichiestaLogin): CoppiaToken

    /**
     * A blocking Call rather than suspend, because authenticate() must return a Request on
     * OkHttp's own thread.
     */
    @POST("rinnovo")
    fun rinnovo(@Body body: RichiestaRinnovo): Call<CoppiaToken>

    @GET("whoami")
    suspend fun whoami(): WhoAmI

    // ── gira ────────────────────────────────────────

    @POST("gira/{server}/{id}/apri")
    suspend fun giraApri(
        @Path("server") server: String,
        @Path("id") id: Int,
        @Body body: RichiestaApriGira,
    ): AperturaGira

    @POST("gira/{server}/{id}/tira")
    suspend fun giraTira(
        @Path("server") server: String,
        @Path("id") id: Int,
        @Body body: RichiestaTira,
    ): RisultatoTiro

    /**
     * Returns Response so that a non-2xx status does not throw. The caller must check
     * isSuccessful.
     */
    @POST("gira/{server}/{id}/chiudi")
    suspend fun giraChiudi(
        @Path("server") server: String,
        @Path("id") id: Int,
        @Body body: RichiestaChiudiGira,
    ): Response<Unit>

    /**
     * Path values are URL-encoded, so a server name containing "/" stays one segment.
     */
    @GET("inventario/{server}/{id}")
    suspend fun inventario(
        @Path("server") server: String,
        @Path("id") id: Int,
    ): Inventario

    @GET("scheda/{server}/{id}")
    suspend fun scheda(
        @Path("server") server: String,
        @Path("id") id: Int,
    ): Scheda
}
