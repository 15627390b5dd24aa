package com.bravonor.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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

/**
 * Finestre del Gioco 3D sovrapposte alla scena (negozio, inventario,
 * quest, magazzino, scambio, fabbro), ognuna chiudibile col tasto
 * indietro.
 */
@Composable
internal fun SchermataGiocoContent(
    vm: GiocoViewModel,
    azioni: AzioniOggetti,
    stato: State<StatoGioco>,
    catalogo: State<ManifestItem>,
    inventarioGiocoAperto: MutableState<Boolean>,
) {
    leggiStato(stato).negozio?.let { negozio ->
        val manifest = leggiCatalogo(catalogo)
        // Compose gives the back press to the most recently composed enabled handler, so windows
        // declared further down close before the shop.
        BackHandler { vm.chiudiNegozio() }
        FinestraNegozio(
            negozio = negozio, manifest = manifest,
            onCompra = remember(vm) { negozioCompra(vm) },
            onVendi = remember(vm) { negozioVendita(vm) },
        )
    }
    // The open flag is kept in caller state, not in StatoGioco; both the back press and onChiudi
    // set it to false.
    if (leggiInventarioAperto(inventarioGiocoAperto)) {
        BackHandler { scriviInventarioAperto(inventarioGiocoAperto, false) }
        // Without inventory data the window still opens, showing an empty InventarioView.
        val inv = leggiStato(stato).inventarioGioco ?: InventarioView()
        val manifest = leggiCatalogo(catalogo)
        FinestraInventarioGioco(
            inv = inv, manifest = manifest,
            onChiudi = remember { { scriviInventarioAperto(inventarioGiocoAperto, false) } },
            // Vendita: solo con un negozio aperto.
            onVendi = if (leggiStato(stato).negozio != null) {
                remember(vm) { { idx: Int -> vm.vendi(idx) } }
            } else null,
            azioni = azioni,
            onUsa = remember(vm) { { origine: OrigineItem, idx: Int ->
                // 2 = dall'equipaggiamento, 1 = dalla borsa
                vm.usaOggetto(
                    if (origine == OrigineItem.EQUIP) 2 else 1,
                    idx,
                )
            } },
        )
    }
    leggiStato(stato).quest?.let { q ->
        BackHandler { vm.chiudiQuest() }
        FinestraQuest(quest = q, onConsegna = remember(vm) { questConsegna(vm) })
    }
    // The PIN prompt uses this same window, so it shows before the storage is actually open.
    leggiStato(stato).magazzino?.takeIf { it.chiedePin || it.aperto }?.let { mag ->
        BackHandler { vm.chiudiMagazzino() }
        FinestraMagazzino(
            magazzino = mag, manifest = leggiCatalogo(catalogo),
            onSposta = remember(vm) { magazzinoSposta(vm) },
            onAnnulla = remember(vm) { magazzinoAnnulla(vm) },
            onPreleva = remember(vm) { { idx: Int -> vm.preleva(idx) } },
        )
    }
    // Scambio: visibile finché è attivo o c'e' un esito da mostrare.
    leggiStato(stato).commercio?.takeIf { it.attivo || it.esito != null }?.let { carta ->
        BackHandler { vm.annullaScambio() }
        FinestraCommercio(
            stato = carta, manifest = leggiCatalogo(catalogo),
            yang = leggiStato(stato).inventarioGioco?.yang ?: 0L,
            onAccetta = remember(vm) { scambioAccetta(vm) },
            onRifiuta = remember(vm) { scambioRifiuta(vm) },
            onModificaOro = remember(vm) { scambioModificaOro(vm) },
            onModificaOggetto = remember(vm) { scambioModificaOggetto(vm) },
            // Il testo ricevuto viene ignorato.
            onStruttura = remember { { _: String -> } },
        )
    }
    // Fabbro: finestra di potenziamento, mostrata solo se aperta.
    leggiStato(stato).potenziamento?.takeIf { it.aperto }?.let { pot ->
        BackHandler { vm.annullaPotenziamento() }
        val inv = leggiStato(stato).inventarioGioco
        val borsa = inv?.borsa ?: emptyList()
        val manifest = leggiCatalogo(catalogo)
        // vnumPotenziatoBase is 0 when no bag slot sits at pot.cella, and onPotenzia ignores both
        // of its arguments. qtaDisponibile adds up the counts of every stack with that vnum, so
        // stacks of 3 and 2 give 5; it is rebuilt whenever borsa changes.
        FinestraFabbro(
            potenziamento = pot, manifest = manifest,
            yang = inv?.yang ?: 0L,
            onPotenzia = remember(vm) { { _: Int, _: Int -> vm.potenzia() } },
            onChiudi = remember(vm) { potenziamentoChiudi(vm) },
            vnumPotenziatoBase = borsa.firstOrNull { it.pos == pot.cella }?.item?.vnum ?: 0,
            qtaDisponibile = remember(borsa) {
                { vnum: Int ->
                    borsa.filter { it.item.vnum == vnum }.sumOf { it.item.count }
                }
            },
        )
    }
}
