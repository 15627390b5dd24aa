package com.bravonor.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.bravonor.app.api.BonusRiga
import com.bravonor.app.api.EsitoErroreTiro
import com.bravonor.app.api.RichiestaTira
import com.bravonor.app.api.RisultatoTiro
import com.bravonor.app.api.ZefiroService
import com.bravonor.app.api.decidiEsitoTiro
import com.bravonor.app.api.erroreGira

import java.util.UUID
import kotlinx.coroutines.CancellationException

/**
 * Un tiro della Gira: chiede a Zefiro di tirare, sposta i testi dei bonus attuali nei
 * "precedenti" e li rimpiazza con quelli del tiro corrente, aggiorna le pietre rimaste
 * e il contatore delle girate, e fissa il prossimo tiro possibile a un secondo da ora.
 * Gli errori diventano un avviso oppure portano la fase a Morta, tranne la cancellazione
 * (schermata lasciata), che si rilancia; in ogni caso alla fine il tiro non risulta più in corso.
 */
internal suspend fun eseguiTiro(
    servizio: ZefiroService,
    server: String,
    pgId: Int,
    f: FaseGira.Aperta,
    pos: Int,
    idTentativo: MutableState<String>,
    bonus: MutableState<List<BonusRiga>>,
    precedenti: MutableState<List<String>>,
    pietreRimaste: MutableIntState,
    girata: MutableIntState,
    prontoDa: MutableLongState,
    avviso: MutableState<String?>,
    fase: MutableState<FaseGira>,
    inCorso: MutableState<Boolean>,
) {
    try {
        // Only a successful roll replaces idTentativo, so a failed call leaves the same id for the
        // next attempt.
        val tiro: RisultatoTiro = servizio.giraTira(server, pgId, RichiestaTira(f.sessione, pos, idTentativo.value))
        // Nuovo identificativo per il tentativo successivo
        idTentativo.value = UUID.randomUUID().toString()
        // Must run before bonus is overwritten, and rows with a null testo are dropped.
        precedenti.value = bonus.value.mapNotNull { it.testo }
        bonus.value = tiro.bonus
        pietreRimaste.intValue = tiro.pietreRimaste
        // Counts only successful rolls.
        girata.intValue = girata.intValue + 1
        // For example, at 10_000 ms the next roll is allowed from 11_000 ms.
        prontoDa.longValue = System.currentTimeMillis() + 1000L
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        when (val esito = decidiEsitoTiro(erroreGira(e))) {
            is EsitoErroreTiro.Avviso -> avviso.value = esito.messaggio
            is EsitoErroreTiro.AvvisoConAttesa -> {
                avviso.value = esito.messaggio
                // Unlike a plain Avviso, this case also imposes the one-second wait.
                prontoDa.longValue = System.currentTimeMillis() + 1000L
            }
            is EsitoErroreTiro.PietreFinite -> {
                avviso.value = esito.messaggio
                pietreRimaste.intValue = 0
            }
            is EsitoErroreTiro.Morte -> fase.value = FaseGira.Morta(esito.messaggio)
            is EsitoErroreTiro.NonAttendibile -> fase.value = FaseGira.Morta(esito.messaggio)
        }
    } finally {
        // Runs after a success and after any caught error alike.
        inCorso.value = false
    }
}
