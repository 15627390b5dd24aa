/*
 * Fetches a character sheet's inventory through a client built on a token store, and writes either
 * the result or an error message into Compose state that the caller observes.
 */
package com.bravonor.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.bravonor.app.api.Inventario
import com.bravonor.app.api.Scheda
import com.bravonor.app.api.ZefiroClient
import com.bravonor.app.api.messaggioErrore
import com.bravonor.app.data.TokenStore

/** Carica l'inventario della scheda del giocatore; in caso di errore ne salva il messaggio. */
internal suspend fun apriBorsa(
    ctx: Context, scheda: Scheda, borsa: MutableState<Inventario?>,
    borsaErrore: MutableState<String?>, borsaInCorso: MutableState<Boolean>,
) {
    // The finally clears the in-progress flag after success and after any Throwable. On failure
    // the previous inventory stays, and a success does not clear an earlier error.
    try { borsa.value = ZefiroClient(TokenStore(ctx)).servizio.inventario(scheda.server, scheda.id) }
    catch (e: Throwable) { borsaErrore.value = messaggioErrore(e) }
    finally { borsaInCorso.value = false }
}
