package com.bravonor.app.finestre

import com.bravonor.app.ui.finestre.Bersaglio
import com.bravonor.app.ui.finestre.EsitoRilascio.*
import com.bravonor.app.ui.finestre.ItemInPresa
import com.bravonor.app.ui.finestre.OrigineItem
import com.bravonor.app.ui.finestre.OrigineItem.*
import com.bravonor.app.ui.finestre.TipoBersaglio
import com.bravonor.app.ui.finestre.risolviRilascio
import com.bravonor.game.world.ItemInstance
import org.junit.Assert.assertEquals
import org.junit.Test

/** La tabella dei rilasci: ogni origine su ogni bersaglio. */
class RilascioTest {
    private fun esito(o: OrigineItem, t: TipoBersaglio?, cella: Int = 7, dato: Int = 0) =
        risolviRilascio(ItemInPresa(o, 3, ItemInstance(11, 5)), t?.let { Bersaglio(it, cella, dato) })

    @Test fun tabella() {
        val b = TipoBersaglio.entries
        val atteso = mapOf(
            BORSA to listOf(Sposta(BORSA, 3, 7), Equipaggia(3), Deposita(3, 7), AggiungiACommercio(3),
                ButtaATerra(3, 5), AvviaCommercio(42, 3), Potenzia(42, 3)),
            EQUIP to listOf(Sposta(EQUIP, 3, 7), Niente, Niente, Niente, Niente, Niente, Niente),
            MAGAZZINO to listOf(Preleva(3, 7), Niente, SpostaInMagazzino(3, 7), Niente, Niente, Niente, Niente),
            COMMERCIO to listOf(TogliDaCommercio(3), Niente, Niente, Niente, Niente, Niente, Niente),
        )
        for ((o, righe) in atteso) {
            b.forEachIndexed { i, t -> assertEquals("$o su $t", righe[i], esito(o, t, dato = 42)) }
            // Fuori da ogni bersaglio: a terra dalla borsa (ButtaATerra porta solo la cella), dalle altre griglie
            // rimbalza; sulla stessa cella o su una griglia senza cella: rimbalza.
            assertEquals(if (o == BORSA) ButtaATerra(3, 5) else Niente, esito(o, null))
            assertEquals(Niente, esito(o, TipoBersaglio.valueOf(o.name), cella = 3))
            assertEquals(Niente, esito(o, TipoBersaglio.BORSA, cella = -1))
        }
        // La griglia dello scambio si registra intera, senza celle.
        assertEquals(AggiungiACommercio(3), esito(BORSA, TipoBersaglio.COMMERCIO, cella = -1))
    }
}
