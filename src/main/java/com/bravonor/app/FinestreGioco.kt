package com.bravonor.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.bravonor.app.game.GiocoViewModel
import com.bravonor.app.game.StatoGioco
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.app.ui.finestre.AzioniOggetti
import com.bravonor.app.ui.finestre.FinestraCommercio
import com.bravonor.app.ui.finestre.FinestraFabbro
import com.bravonor.app.ui.finestre.FinestraInventarioGioco
import com.bravonor.app.ui.finestre.FinestraMagazzino
import com.bravonor.app.ui.finestre.FinestraNegozio
import com.bravonor.app.ui.finestre.FinestraQuest
import com.bravonor.app.ui.finestre.OrigineItem
import com.bravonor.game.world.InventarioView
import com.bravonor.game.world.Windows

/**
 * Finestre del Gioco 3D sovrapposte alla scena (negozio, inventario,
 * quest, magazzino, scambio, fabbro), ognuna chiudibile col tasto
 * indietro.
 */
@Composable
internal fun FinestreGioco(
    vm: GiocoViewModel,
    azioni: AzioniOggetti,
    stato: StatoGioco,
    catalogo: ManifestItem?,
    inventarioGiocoAperto: MutableState<Boolean>,
) {
    stato.negozio?.let { negozio ->
        // Compose gives the back press to the most recently composed enabled handler, so windows
        // declared further down close before the shop.
        BackHandler { vm.chiudiNegozio() }
        FinestraNegozio(
            negozio = negozio, item = catalogo,
            onCompra = remember(vm) { vm::compra },
            onChiudi = remember(vm) { vm::chiudiNegozio },
        )
    }
    // The open flag is kept in caller state, not in StatoGioco; both the back press and onChiudi
    // set it to false.
    if (inventarioGiocoAperto.value) {
        BackHandler { inventarioGiocoAperto.value = false }
        // Without inventory data the window still opens, showing an empty InventarioView.
        val inv = stato.inventarioGioco ?: InventarioView()
        FinestraInventarioGioco(
            inv = inv, catalogo = catalogo,
            onChiudi = remember { { inventarioGiocoAperto.value = false } },
            // Vendita: solo con un negozio aperto.
            onVendi = if (stato.negozio != null) {
                remember(vm) { { idx: Int -> vm.vendi(idx) } }
            } else null,
            oggetti = azioni,
            onUsa = remember(vm) { { origine: OrigineItem, idx: Int ->
                // 2 = dall'equipaggiamento, 1 = dalla borsa
                vm.usaOggetto(
                    if (origine == OrigineItem.EQUIP) Windows.EQUIPMENT else Windows.INVENTORY,
                    idx,
                )
            } },
        )
    }
    stato.quest?.let { q ->
        BackHandler { vm.chiudiQuest() }
        FinestraQuest(quest = q, onRispondi = remember(vm) { vm::rispostaQuest })
    }
    // The PIN prompt uses this same window, so it shows before the storage is actually open.
    stato.magazzino?.takeIf { it.chiedePin || it.aperto }?.let { mag ->
        BackHandler { vm.chiudiMagazzino() }
        FinestraMagazzino(
            magazzino = mag, item = catalogo,
            onPin = remember(vm) { vm::pinMagazzino },
            onChiudi = remember(vm) { vm::chiudiMagazzino },
            onScegli = remember(vm) { { idx: Int -> vm.preleva(idx) } },
        )
    }
    // Scambio: visibile finché è attivo o c'e' un esito da mostrare.
    stato.commercio?.takeIf { it.attivo || it.esito != null }?.let { carta ->
        BackHandler { vm.annullaScambio() }
        FinestraCommercio(
            view = carta, item = catalogo,
            yangDisponibili = stato.inventarioGioco?.yang ?: 0L,
            onAccetta = remember(vm) { vm::accettaScambio },
            onAnnulla = remember(vm) { vm::annullaScambio },
            onOffriYang = remember(vm) { vm::offriYang },
            onTogliDaScambio = remember(vm) { vm::ritiraOggetto },
            // Il testo ricevuto viene ignorato.
            onMessaggio = remember { { _: String -> } },
        )
    }
    // Fabbro: finestra di potenziamento, mostrata solo se aperta.
    stato.potenziamento?.takeIf { it.aperto }?.let { pot ->
        BackHandler { vm.annullaPotenziamento() }
        val inv = stato.inventarioGioco
        val borsa = inv?.borsa ?: emptyList()
        // vnumOrigine is 0 when no bag slot sits at pot.cella, and onPotenzia ignores both
        // of its arguments. posseduti adds up the counts of every stack with that vnum, so
        // stacks of 3 and 2 give 5; it is rebuilt whenever borsa changes.
        FinestraFabbro(
            refine = pot, item = catalogo,
            yang = inv?.yang ?: 0L,
            onPotenzia = remember(vm) { { _: Int, _: Int -> vm.potenzia() } },
            onAnnulla = remember(vm) { vm::annullaPotenziamento },
            vnumOrigine = borsa.firstOrNull { it.pos == pot.cella }?.item?.vnum ?: 0,
            posseduti = remember(borsa) {
                { vnum: Int ->
                    borsa.filter { it.item.vnum == vnum }.sumOf { it.item.count }
                }
            },
        )
    }
}
