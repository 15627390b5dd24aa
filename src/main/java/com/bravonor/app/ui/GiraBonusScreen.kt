/*
 * Shows a dialog for rerolling one item's bonuses with a stone from slot, one stone per reroll. On
 * entry an effect asks the server to open a reroll session and records it in SessioneGira; the
 * result sets the phase, which picks what the dialog body shows. The state lives in remembered
 * holders here: phase, chosen position, current and previous bonuses, remaining stones, cooldown
 * deadline and attempt id. These holders are passed by reference into the list, reroller and
 * result blocks, which read and update them. A countdown effect derives restaMs from prontoDa, and
 * an ON_STOP observer calls SessioneGira.chiudi.
 */
package com.bravonor.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.bravonor.app.R
import com.bravonor.app.api.BonusRiga
import com.bravonor.app.api.ItemGirabile
import com.bravonor.app.api.RichiestaApriGira
import com.bravonor.app.api.SlotInv
import com.bravonor.app.api.ZefiroClient
import com.bravonor.app.api.messaggioErrore
import com.bravonor.app.data.TokenStore

import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * "Gira i bonus" con la pietra [slot]: apre la gira, elenca gli oggetti girabili, mostra i bonus
 * di quello scelto e li rigira, una pietra a giro. All'uscita la gira si chiude (SessioneGira).
 */
@Composable
fun GiraBonusScreen(server: String, pgId: Int, slot: SlotInv, onChiudi: () -> Unit) {
    val ctx = LocalContext.current
    // Built once per composition of the screen; the client and its TokenStore get the application
    // context rather than the composable's context.
    val servizio = remember { ZefiroClient(TokenStore(ctx.applicationContext)).servizioGira }
    val scope = rememberCoroutineScope()
    // The phase drives the whole dialog body: Apertura while the open call runs, Aperta with the
    // server data and session, Morta with an error message.
    val fase = remember { mutableStateOf<FaseGira>(FaseGira.Apertura) }
    // Null means no item is chosen; the body then shows the list instead of the reroller, because
    // the lookup below finds nothing.
    val scelto = remember { mutableStateOf<Int?>(null) }
    val bonus = remember { mutableStateOf(emptyList<BonusRiga>()) }
    val precedenti = remember { mutableStateOf(emptyList<String>()) }
    val avviso = remember { mutableStateOf<String?>(null) }
    val inCorso = remember { mutableStateOf(false) }
    // Read by PannelloBonus: 0 shows a plain "Bonus" title, any other value is shown as the reroll
    // number.
    val girata = remember { mutableIntStateOf(0) }
    val pietreRimaste = remember { mutableIntStateOf(0) }
    // A wall-clock deadline in milliseconds; writing a new value restarts the countdown effect
    // below.
    val prontoDa = remember { mutableLongStateOf(0L) }
    val restaMs = remember { mutableLongStateOf(0L) }
    // Generated once when the screen is first composed, then handed to AvviaTiro as a mutable
    // holder.
    val idTentativo = remember { mutableStateOf(UUID.randomUUID().toString()) }

    // Keyed on slot.pos, so a different stone position cancels this call and opens a new session.
    LaunchedEffect(slot.pos) {
        fase.value = try {
            val dati = servizio.giraApri(server, pgId, RichiestaApriGira(slot.pos))
            // A reply without a session counts as a failure: error() throws an
            // IllegalStateException, which the catch below turns into Morta.
            val sessione = dati.sessione ?: error("Gira non aperta")
            SessioneGira.ricorda(server, pgId, sessione)
            // If the reply has no stone data, the header shows 0 stones left.
            pietreRimaste.intValue = dati.pietra?.count ?: 0
            FaseGira.Aperta(dati, sessione)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, from leaving the composition or from a new slot.pos,
            // is not shown as an error screen.
            throw e
        } catch (e: Exception) {
            FaseGira.Morta(messaggioErrore(e))
        }
    }
    // L'attesa tra un giro e l'altro: restaMs scende a zero fino a prontoDa.
    LaunchedEffect(prontoDa.longValue) {
        // The wall clock is read once, and the value then drops in 100 ms steps, so it can end up
        // to 99 ms below zero. For example, a deadline 2350 ms away ends at -50 after 24 steps. A
        // deadline already past leaves the value negative and skips the loop.
        restaMs.longValue = prontoDa.longValue - System.currentTimeMillis()
        while (restaMs.longValue > 0) {
            delay(100)
            restaMs.longValue -= 100
        }
    }
    // Chiude la gira quando si esce dalla schermata o l'app va in secondo piano.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Only ON_STOP closes the session. Coming back to the foreground does not reopen it,
        // because the open effect is keyed on slot.pos alone.
        val observer = LifecycleEventObserver { _, evento -> if (evento == Lifecycle.Event.ON_STOP) SessioneGira.chiudi(ctx) }
        lifecycle.addObserver(observer)
        // GiraBonusSessionDisposable receives the lifecycle, the observer and the context, and
        // supplies the result that DisposableEffect requires for disposal.
        GiraBonusSessionDisposable(lifecycle, observer, ctx)
    }

    // usePlatformDefaultWidth = false lets the column's fixed 300dp width apply instead of the
    // platform dialog width; a dismiss calls onChiudi directly.
    Dialog(onDismissRequest = onChiudi, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .width(300.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(TipSfondo)
                .border(1.dp, TipBordo, RoundedCornerShape(2.dp))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 9.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (val f = fase.value) {
                FaseGira.Apertura -> RigaTip("…", TipNormale)
                is FaseGira.Morta -> MortaContent(f, onChiudi)()
                is FaseGira.Aperta -> {
                    // The count comes from pietreRimaste rather than dati, so it reflects the
                    // stones used after opening. The name falls back to the slot's own name.
                    RigaTip("${f.dati.pietra?.nome ?: slot.nome}: ${pietreRimaste.intValue}", TipCondizione)
                    Spacer(Modifier.height(6.dp))
                    // The list returns when nothing is chosen and also when the chosen position is
                    // not among the server's girabili.
                    val corrente = f.dati.girabili.firstOrNull { it.pos == scelto.value }
                    if (corrente == null) {
                        ListaGirabiliContent(f.dati.girabili, scelto, bonus, precedenti, avviso)()
                        Spacer(Modifier.height(8.dp))
                        TastoGira("Torna all'inventario", 190.dp, onClick = onChiudi)
                    } else {
                        GiratoreContent(corrente, scelto, bonus, precedenti, avviso, girata)()
                        Spacer(Modifier.height(8.dp))
                        // remember(f) keeps one AvviaTiro per Aperta value. Recompositions caused
                        // by other state reuse it, and a new Aperta object replaces it.
                        val tira = remember(f) {
                            AvviaTiro(scope, scelto, bonus, precedenti, prontoDa, inCorso, servizio, server, pgId,
                                avviso, f, fase, girata, pietreRimaste, idTentativo)
                        }
                        EsitoContent(tira, avviso, inCorso, restaMs, girata, pietreRimaste)()
                    }
                }
            }
        }
    }
}

/** Bottone della gira; [progresso] < 1 disegna l'avanzamento dell'attesa. */
@Composable
fun TastoGira(etichetta: String, larghezza: Dp, abilitato: Boolean = true, progresso: Float = 1f, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .width(larghezza)
            .height(28.dp)
            .alpha(if (abilitato) 1f else 0.5f)
            .clickable(enabled = abilitato, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.ui_middle_button_up),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.fillMaxSize(),
        )
        // The strip covers progresso of the width along the bottom edge; 0.25 on a 190dp button
        // draws a 47.5dp strip. At 1 or above no strip is drawn.
        if (progresso < 1f) {
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(progresso).height(2.dp).background(OroChiaro))
        }
        Text(etichetta, style = stileMetin(12, OroChiaro, FontWeight.Bold))
    }
}

/** Un oggetto girabile nella lista. */
@Composable
fun VoceGirabile(oggetto: ItemGirabile, onClick: () -> Unit) {
    // An item without a name shows "#" plus its vnum, the same fallback IntestazioneOggetto uses.
    Text(
        oggetto.nome ?: "#${oggetto.vnum}",
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        style = stileMetin(12, OroChiaro, allinea = TextAlign.Center),
    )
}

/** Nome dell'oggetto scelto, con la freccia per tornare alla lista. */
@Composable
fun IntestazioneOggetto(oggetto: ItemGirabile, onIndietro: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("←", Modifier.clickable(onClick = onIndietro).padding(horizontal = 6.dp), style = stileMetin(14, OroChiaro, FontWeight.Bold))
        RigaTip(oggetto.nome ?: "#${oggetto.vnum}", TipTitolo, bold = true)
    }
}

/** I bonus attuali e, dopo un giro, quelli di prima. */
@Composable
fun PannelloBonus(bonus: List<BonusRiga>, precedenti: List<String>, girata: Int) {
    // After three rerolls the title reads "Bonus (giro 3)".
    RigaTip(if (girata == 0) "Bonus" else "Bonus (giro $girata)", TipCondizione)
    // A null text is drawn as an empty line, in the colour that coloreBonus chooses for that row.
    bonus.forEach { RigaTip(it.testo.orEmpty(), coloreBonus(it)) }
    // The "Prima" block appears only when earlier bonuses exist, so it stays hidden before the
    // first reroll.
    if (precedenti.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        RigaTip("Prima", TipCondizione)
        precedenti.forEach { RigaTip(it, TipNormale) }
    }
}
