/*
 * Drives the game's item windows from end to end. Each test calls a GiocoViewModel action or taps
 * the composed FinestreGioco, then waits in Schermo.attendi until the view model's state reflects
 * the server's answer. Before each test the game server starts from the account file, the view
 * model enters slot 0, and the screen is composed with the same drop actions the game binds.
 * borsaAperta is the switch the tests flip to show the bag. tocchiDopoUnCambio instead composes
 * single windows whose callbacks write to local variables.
 */
package com.bravonor.app.finestre

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.bravonor.app.FinestreGioco
import com.bravonor.app.Schermo
import com.bravonor.app.game.Fase
import com.bravonor.app.game.GiocoViewModel
import com.bravonor.app.chiudiSchermi
import com.bravonor.app.schermo
import com.bravonor.app.ui.finestre.AzioniOggetti
import com.bravonor.app.ui.finestre.FinestraCommercio
import com.bravonor.app.ui.finestre.FinestraMagazzino
import com.bravonor.app.ui.finestre.FinestraNegozio
import com.bravonor.app.ui.finestre.GestoreOggetti
import com.bravonor.app.ui.finestre.OrigineItem
import com.bravonor.game.world.CommercioView
import com.bravonor.game.world.EsitoNegozio
import com.bravonor.game.world.ItemInstance
import com.bravonor.game.world.MagazzinoView
import com.bravonor.game.world.NegozioView
import com.bravonor.game.world.SchedaNegozio
import com.bravonor.game.world.VoceNegozio
import com.bravonor.stubs.gameserver.ServerGioco
import com.bravonor.stubs.gameserver.ServerGioco.Companion.POZIONE
import com.bravonor.stubs.gameserver.ServerGioco.Companion.SPADA
import com.bravonor.stubs.gameserver.leggiAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/**
 * Ogni finestra aperta come la apre il gioco, coi tocchi che arrivano allo stand-in del server di gioco
 * attraverso GiocoViewModel e GameSession. Le coordinate sono pixel PNG delle finestre; all'inizio la
 * borsa ha 5 pozioni nella cella 0 e la spada nella 1, e 5.000 yang.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class FinestreTest {
    /**
     * Built when the test instance is created, so every test gets its own server, closed again in
     * esci.
     */
    private val server = ServerGioco(leggiAccount(File("stubs/gameserver/account.txt"))).avvia()
    private lateinit var vm: GiocoViewModel
    private lateinit var s: Schermo
    private val borsaAperta = mutableStateOf(false)
    /**
     * Read again on every access, so the conditions passed to attendi always see the latest state.
     */
    private val st get() = vm.stato.value
    /**
     * Null both for an empty cell and for an inventory that has not arrived yet.
     */
    private fun borsa(cella: Int) = st.inventarioGioco?.borsa?.firstOrNull { it.pos == cella }?.item
    private fun vid(nome: String) = st.entita.first { it.name == nome }.vid
    /**
     * Maps a bag index to a point 16 pixels into its 32-pixel cell, in rows of five starting at
     * (8, 246). For example, cell 6 is column 1, row 1, giving (8+16+32, 246+16+32) = (56, 294).
     */
    private fun cella(i: Int) = s.su("Inventario", 8 + 16 + i % 5 * 32, 246 + 16 + i / 5 * 32)

    @Before fun entra() {
        // Vsync solo quando l'orologio avanza: il fantasma (un Popup) chiede un fotogramma a ogni fotogramma.
        ShadowChoreographer.setPaused(true)
        vm = GiocoViewModel(ApplicationProvider.getApplicationContext<Application>())
        // Entering is asynchronous, so nothing can be tapped until the wait at the end of this
        // method succeeds.
        vm.entra("127.0.0.1", "prova", "segreta", 0)
        // Le azioni dei rilasci come le lega il gioco (MainActivity), quelle che si provano qui.
        val azioni = AzioniOggetti(onSposta = { o, da, a -> vm.spostaOggetto(if (o == OrigineItem.EQUIP) 2 else 1, da, 1, a) },
            onButtaATerra = vm::buttaATerra, onDeposita = { i, j -> vm.deposita(1, i, j) }, onPreleva = vm::preleva,
            onSpostaInMagazzino = vm::spostaInMagazzino, onAggiungiACommercio = vm::offriOggetto)
        // vm.stato is collected as Compose state, so the windows recompose on every server update.
        // The same azioni are given to GestoreOggetti and to FinestreGioco.
        s = schermo { val stato by vm.stato.collectAsState(); GestoreOggetti(azioni) { FinestreGioco(vm, azioni, stato, null, borsaAperta) } }
        // Waits for the game phase, the first inventory with the sword in cell 1, and the
        // Viandante entity, since the tests rely on all three.
        s.attendi { st.fase == Fase.IN_GIOCO && borsa(1) != null && st.entita.any { it.name == "Viandante" } }
    }
    /**
     * The view model leaves before the server closes, and the screens are closed last.
     */
    @After fun esci() { vm.esci(); server.close(); chiudiSchermi() }

    @Test fun borsaIndossaUsaSpostaButta() {
        borsaAperta.value = true
        // A double tap on the sword equips it: it must appear in equipment position 4 and leave
        // cell 1 empty. A double tap on the potions uses one, taking the stack from 5 to 4.
        s.tocca(cella(1), doppio = true)
        s.attendi { st.inventarioGioco?.equip?.firstOrNull()?.let { it.pos == 4 && it.item.vnum == SPADA } == true && borsa(1) == null }
        s.tocca(cella(0), doppio = true)
        s.attendi { borsa(0)?.count == 4 }
        // Dragging between bag cells moves the whole stack of 4 from cell 0 to cell 6.
        s.trascina(cella(0), cella(6))
        s.attendi { borsa(6)?.count == 4 && borsa(0) == null }
        // Dropping at x = -100, outside the window, asks for confirmation. After Sì the cell
        // empties and the wait requires two ground objects with the potion's vnum.
        s.trascina(cella(6), s.su("Inventario", -100, 500))
        s.tocca("Sì.")
        s.attendi { borsa(6) == null && st.oggetti.count { it.vnum == POZIONE } == 2 }
    }

    @Test fun negozioCompraVendeEChiude() {
        vm.interagisci(vid("Mercante"))
        s.attendi { st.negozio != null }
        s.tocca(s.su("Negozio", 12 + 16, 34 + 16))        // la prima voce: la pozione da 50
        s.tocca("Compra")
        // Buying the first entry at 50 takes yang from 5,000 to 4,950, and the potion lands in
        // cell 2, the first free one after the potions and the sword.
        s.attendi { st.inventarioGioco?.yang == 4_950L && st.negozio?.esito == EsitoNegozio.OK }
        assertEquals(POZIONE, borsa(2)?.vnum)
        borsaAperta.value = true
        s.tocca(cella(0)); s.tocca("Vendi")
        // Selling one potion from cell 0 brings back 25 (4,950 to 4,975) and leaves 4 in the
        // stack.
        s.attendi { borsa(0)?.count == 4 && st.inventarioGioco?.yang == 4_975L }
        // Un oggetto indossato non si vende: Vendi venderebbe la cella della borsa col suo numero.
        s.tocca(cella(1), doppio = true)
        s.attendi { st.inventarioGioco?.equip?.any { it.pos == 4 } == true }
        // The tap on the equipment area opens the sword's details, recognised by the text #
        // followed by its vnum.
        s.tocca(s.su("Inventario", 32, 87)); s.attendi { s.vede("#$SPADA") }
        assertFalse(s.vede("Vendi"))
        s.tocca("#$SPADA")
        // At 2,000 each, the first two purchases succeed (4,975 to 2,975 to 975), and the third
        // has too little money, so the shop reports SOLDI.
        repeat(3) { vm.compra(2) }                        // 2.000 yang l'una
        s.attendi { st.negozio?.esito == EsitoNegozio.SOLDI }
        s.tocca("Chiudi")
        s.attendi { st.negozio == null }
    }

    @Test fun magazzinoPinDepositaSpostaPreleva() {
        vm.interagisci(vid("Magazziniere"))
        // The storage first asks for a password. The wrong 9999 shows an error and 1234 opens it.
        s.attendi { st.magazzino?.chiedePin == true && s.vede("Password") }
        // An empty label is contained in every string, so scrivi writes into the last text field
        // it finds.
        s.scrivi("", "9999"); s.tocca("Ok")
        s.attendi { s.vede("password sbagliata") }
        s.scrivi("", "1234"); s.tocca("Ok")
        s.attendi { st.magazzino?.aperto == true }
        borsaAperta.value = true
        // Storage slots form a single row of 32-pixel cells from (8, 35), and the point is 16
        // pixels into each cell.
        fun mag(i: Int) = s.su("Magazzino", 8 + 16 + i * 32, 35 + 16)
        fun nelMagazzino(i: Int) = st.magazzino?.slot?.firstOrNull { it.pos == i }?.item?.vnum
        s.trascina(cella(0), mag(0))
        s.attendi { nelMagazzino(0) == POZIONE && borsa(0) == null }
        s.trascina(mag(0), mag(2))
        s.attendi { nelMagazzino(2) == POZIONE && nelMagazzino(0) == null }
        s.trascina(mag(2), cella(3))
        // Withdrawing puts the whole stack of 5 back into bag cell 3.
        s.attendi { borsa(3)?.count == 5 && nelMagazzino(2) == null }
        s.tocca("Chiudi")
        s.attendi { st.magazzino?.aperto != true }
    }

    @Test fun scambioOffreAccettaEAnnulla() {
        vm.avviaCommercio(vid("Viandante"))
        s.attendi { st.commercio?.attivo == true }
        borsaAperta.value = true
        // Points in the trade window, located through its Interrompi button.
        fun scambio(x: Int, y: Int) = s.su("Interrompi", x, y, cx = 117.5f, cy = 143f)
        s.trascina(cella(1), scambio(144 + 16, 33 + 16))  // la spada sulla propria griglia
        s.attendi { st.commercio?.miei?.firstOrNull()?.item?.vnum == SPADA && s.vede("500") } // l'offerta dell'altro
        s.tocca(scambio(144 + 30, 135 + 9))               // la propria targa yang
        s.scrivi("", "3"); s.trascina(s.su("Ok"), s.su("Interrompi"))   // Ok premuto e lasciato altrove: nessun tocco
        // The amount 3 is never confirmed, so only 300 is offered.
        s.scrivi("", "300"); s.tocca("Ok")
        s.attendi { st.commercio?.mioYang == 300L }
        s.tocca("Accetta")
        // The sword and 300 yang go out and the other side's 500 comes in: 5,000 − 300 + 500 =
        // 5,200, and cell 1 is empty.
        s.attendi { st.inventarioGioco?.yang == 5_200L && borsa(1) == null }
        vm.avviaCommercio(vid("Viandante"))
        s.attendi { st.commercio?.attivo == true }
        // A second trade, started with the same NPC, is cancelled instead of accepted.
        s.tocca("Interrompi")
        s.attendi { st.commercio?.attivo == false }
    }

    /** Un tocco usa i valori di adesso, anche su ciò che si è già toccato prima che cambiassero. */
    @Test fun tocchiDopoUnCambio() {
        // Starting values that no callback produces, so a change proves that the callback ran.
        var deposito = 0L; var compra = -1; var messaggio = ""
        val m = schermo { FinestraMagazzino(MagazzinoView(aperto = true), null, {}, {}, nellaBorsa = 5_000L, onDeposita = { deposito = it }) }
        m.tocca(m.su("Magazzino", 23 + 65, 327 + 9))      // la targa yang: l'importo parte da 1
        m.trascina(m.su("Deposita"), m.su("Ritirata"))    // premuto e lasciato altrove: nessun tocco
        m.scrivi("", "150"); m.tocca("Deposita")
        m.attendi { deposito != 0L }
        // Only the typed 150 reaches onDeposita, not the starting amount from the aborted press.
        assertEquals(150L, deposito)
        val negozio = mutableStateOf(NegozioView(0, listOf(SchedaNegozio("", emptyList())), null, 0))
        val n = schermo { FinestraNegozio(negozio.value, null, { compra = it }, {}) }
        // The point is computed and tapped while the tab is still empty. After the entry arrives
        // the same point is tapped again, and Compra must buy the new entry with index 0.
        val prima = n.su("Negozio", 12 + 16, 34 + 16).also { n.tocca(it) }   // ancora vuota
        negozio.value = negozio.value.copy(schede = listOf(SchedaNegozio("", listOf(VoceNegozio(0, ItemInstance(POZIONE, 5), 50)))))
        n.attendi { n.vede("5") }
        n.tocca(prima); n.tocca("Compra")
        n.attendi { compra == 0 }
        val scambio = mutableStateOf(CommercioView(attivo = true))
        val c = schermo { FinestraCommercio(scambio.value, null, 5_000L, {}, {}, {}, {}) { messaggio = it } }
        val targa = c.su("Interrompi", 144 + 30, 135 + 9, cx = 117.5f, cy = 143f)   // la propria targa yang
        c.tocca(targa); c.tocca("Interrompi")             // il dialogo degli yang, chiuso
        // The state changes after the first tap to 300 yang offered and accepted. Tapping the
        // plate again must use these values and report through the message callback.
        scambio.value = scambio.value.copy(mioYang = 300L, ioAccetto = true)
        c.attendi { c.vede("300") }
        c.tocca(targa)
        c.attendi { messaggio.isNotEmpty() }
    }

    @Test fun fabbroPotenziaEAnnulla() {
        // Opens the upgrade for the sword in bag cell 1.
        vm.apriPotenziamento(vid("Fabbro"), 1)
        s.attendi { st.potenziamento?.aperto == true }
        s.tocca("Ok")
        // Ok turns the sword into vnum SPADA + 1, uses one potion (5 to 4), closes the window and
        // costs 100 yang (5,000 to 4,900).
        s.attendi { borsa(1)?.vnum == SPADA + 1 && borsa(0)?.count == 4 && st.potenziamento?.aperto == false }
        assertEquals(4_900L, st.inventarioGioco?.yang)
        vm.apriPotenziamento(vid("Fabbro"), 1)
        s.attendi { st.potenziamento?.aperto == true }
        // Cancelling closes the window and leaves yang at 4,900.
        s.tocca("Interrompi")
        s.attendi { st.potenziamento?.aperto == false }
        assertEquals(4_900L, st.inventarioGioco?.yang)
    }

    @Test fun questRispondeEChiude() {
        vm.interagisci(vid("Anziano"))
        s.attendi { st.quest != null }
        s.tocca("Ciao"); s.tocca("Si")                    // il testo intero, poi la prima scelta
        // Answering gives a potion, which lands in cell 2, the first free one.
        s.attendi { borsa(2)?.vnum == POZIONE }
        s.tocca("Ecco"); s.tocca("OK")
        // Tapping OK on the last page closes the quest, so st.quest returns to null.
        s.attendi { st.quest == null }
    }
}
