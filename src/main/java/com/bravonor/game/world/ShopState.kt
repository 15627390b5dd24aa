package com.bravonor.game.world

import com.bravonor.game.net.PacketReader

/**
 * Stato di un negozio aperto davanti al PG.
 *
 * - [SUB_START] apre il negozio con un'unica scheda senza nome e fino a
 *   [SLOT_MAX] oggetti.
 * - [SUB_START_EX] apre il negozio "esteso": N schede con nome, ognuna con
 *   fino a [SLOT_MAX] oggetti.
 *
 * Lo stato tiene solo gli oggetti presenti (vnum != 0); gli slot vuoti sono
 * saltati, ma la mappatura posizione→slot resta corretta grazie all'indice di
 * loop usato come `pos`.
 */
class ShopState {

    private data class Scheda(val nome: String, val oggetti: List<VoceNegozio>)

    /** Vero se c'è un negozio aperto. */
    var aperto: Boolean = false
        private set

    /** VID del venditore. */
    var proprietario: Int = 0
        private set

    /** Schede del negozio: 1 per l'apertura normale, N per quella estesa. */
    private var schede: List<Scheda> = emptyList()

    /**
     * Ultimo esito della compravendita (o null). Dopo averlo mostrato la UI
     * chiama [consumaEsito] per azzerarlo.
     */
    var esito: EsitoNegozio? = null
        private set

    /**
     * Contatore monotono: incrementa a ogni mutamento (apertura, chiusura,
     * aggiornamento, esito, consumo).
     */
    var versione: Int = 0
        private set

    /** Azzera la segnalazione [esito] dopo che la UI l'ha mostrata. */
    fun consumaEsito() {
        // Version only changes when a result was actually cleared, so repeated calls do not
        // trigger redraws.
        if (esito != null) {
            esito = null
            versione++
        }
    }

    fun clear() {
        aperto = false; proprietario = 0; schede = emptyList(); esito = null
        versione++
    }

    fun handle(pkt: ByteArray): Boolean {
        // The subheader is read at index 3, so packets shorter than 4 bytes are rejected without
        // touching state.
        if (pkt.size < 4) return false
        when (pkt[3].toInt() and 0xFF) {
            SUB_START -> { apri(pkt, esteso = false); return true }
            SUB_START_EX -> { apri(pkt, esteso = true); return true }
            SUB_END -> { clear(); return true }
            // Aggiornamento item/prezzo: basta incrementare la versione.
            SUB_UPDATE_ITEM, SUB_UPDATE_PRICE -> { versione++; return true }
            SUB_OK -> { segnala(EsitoNegozio.OK); return true }
            SUB_NOT_ENOUGH_MONEY, SUB_NOT_ENOUGH_MONEY_EX -> { segnala(EsitoNegozio.SOLDI); return true }
            SUB_SOLDOUT, SUB_SOLD_OUT -> { segnala(EsitoNegozio.ESAURITO); return true }
            SUB_INVENTORY_FULL -> { segnala(EsitoNegozio.BORSA_PIENA); return true }
            SUB_INVALID_POS -> { segnala(EsitoNegozio.POSIZIONE); return true }
        }
        // Unknown subheaders return false and leave the state and version unchanged.
        return false
    }

    /** Memorizza un esito e invalida `versione`. */
    private fun segnala(e: EsitoNegozio) { esito = e; versione++ }

    private fun apri(pkt: ByteArray, esteso: Boolean) {
        val r = PacketReader(pkt, 4)
        proprietario = r.u32()
        schede = if (!esteso) {
            // Singola scheda "" con fino a 40 oggetti (slot vuoti saltati).
            listOf(Scheda("", leggiOggetti(r, SLOT_MAX)))
        } else {
            // N schede × (nome + byte ignorato + 40 slot oggetti).
            val n = r.u8()
            // Each extended tab has a fixed 32-byte name field and one skipped byte before its 40
            // slots.
            List(n) {
                val nome = r.str(32)
                r.u8()
                Scheda(nome, leggiOggetti(r, SLOT_MAX))
            }
        }
        aperto = true
        // Opening a shop drops any pending result, so a result from an earlier purchase is not
        // shown on the new shop.
        esito = null
        versione++
    }

    /**
     * Legge fino a [quanti] slot oggetto, fermandosi se il pacchetto finisce.
     * Salta le voci vuote (vnum=0) usando l'indice di loop come `pos`, così la
     * mappatura posizione→slot resta corretta.
     */
    private fun leggiOggetti(r: PacketReader, quanti: Int): List<VoceNegozio> {
        val out = ArrayList<VoceNegozio>(quanti)
        for (i in 0 until quanti) {
            // The whole 43-byte record must be present before reading. A cut-off slot ends the tab
            // and keeps the slots already read.
            if (r.remaining < VOCE_BYTE) break           // payload troncato: esci senza crashare
            val vnum = r.u32()
            val prezzo = r.u32Long()
            val count = r.u8(); r.u8()                   // count, byte ignorato
            val sockets = IntArray(3) { r.i32() }
            val attrs = ArrayList<ItemAttr>(7)
            repeat(7) {
                val ty = r.u8(); val vv = r.i16()
                // Attributes with type 0 are dropped, but `it` keeps each one's original index
                // 0..6.
                if (ty != 0) attrs.add(ItemAttr(ty, vv, it))
            }
            // Empty slots are still fully read, so the next record stays aligned. `i` keeps the
            // slot index, e.g. items at slots 0 and 5 keep pos 0 and 5.
            if (vnum != 0) out.add(VoceNegozio(i, ItemInstance(vnum, count, sockets, attrs), prezzo))
        }
        return out
    }

    /**
     * Returns null while no shop is open.
     */
    fun snapshot(): NegozioView? = if (!aperto) null else NegozioView(
        proprietario = proprietario,
        schede = schede.map { SchedaNegozio(it.nome, it.oggetti) },
        esito = esito,
        versione = versione
    )

    companion object {
        /** Slot oggetto per scheda. */
        const val SLOT_MAX = 40
        /** Sottoheader del pacchetto negozio. */
        const val SUB_START = 0
        const val SUB_END = 1
        const val SUB_UPDATE_ITEM = 2
        const val SUB_UPDATE_PRICE = 3
        const val SUB_OK = 4             // acquisto confermato
        const val SUB_NOT_ENOUGH_MONEY = 5
        const val SUB_SOLDOUT = 6
        const val SUB_INVENTORY_FULL = 7
        const val SUB_INVALID_POS = 8
        const val SUB_SOLD_OUT = 9
        const val SUB_START_EX = 10      // negozio esteso (più schede)
        const val SUB_NOT_ENOUGH_MONEY_EX = 11
        /** Dimensione di una voce: 4 + 4 + 1 + 1 + 3×4 + 7×3 = 43 byte. */
        const val VOCE_BYTE = 43
    }
}
