package com.bravonor.game.world

import com.bravonor.game.net.PacketReader

/**
 * Stato della finestra di scambio.
 */
class ExchangeState {
    /** Versione incrementata a ogni mutazione. */
    var versione = 0
        private set

    /** C'è uno scambio aperto con [vidAltro]. */
    var attivo = false
        private set

    var vidAltro = 0
        private set
    var nomeAltro = ""
        private set

    var mioYang = 0L      // quanto ho messo
        private set
    var suoYang = 0L      // quanto ha messo lui
        private set

    private val miei = arrayOfNulls<ItemInstance>(POSTI)
    private val suoi = arrayOfNulls<ItemInstance>(POSTI)

    /** Ho accettato lo scambio. */
    var ioAccetto = false
        private set

    /** Lui ha accettato lo scambio. */
    var luiAccetta = false
        private set

    /** Esito negativo (sub 6/7), azzerato da [consumaEsito]. */
    var esito: EsitoCommercio? = null
        private set

    fun clear() {
        miei.fill(null); suoi.fill(null)
        attivo = false; vidAltro = 0; nomeAltro = ""
        mioYang = 0L; suoYang = 0L
        ioAccetto = false; luiAccetta = false
        esito = null
        versione++
    }

    /** @param nome risolutore del nome dato il vid. @return true se applicato. */
    fun handle(pkt: ByteArray, nome: (Int) -> String = { "" }): Boolean {
        // SUB_ITEM_ADD is the longest body: 3 + 11 header + 12 sockets + 7×3 attributes ends at
        // byte 47.
        if (pkt.size < 1 + 46) return false
        val sub = pkt[1].toInt() and 0xFF
        val mio = pkt[2].toInt() and 0xFF != 0
        val r = PacketReader(pkt, 3)
        val arg1 = r.u32()
        // Unused fields are still read to keep the reader aligned with the item data.
        r.u8()                              // arg2
        val argPos = r.u16()
        val arg4 = r.u32()                  // arg4

        when (sub) {
            // Clears the previous trade first, so a new start never inherits items or acceptances.
            SUB_START -> { clear(); attivo = true; vidAltro = arg1; nomeAltro = nome(arg1) }
            SUB_ITEM_ADD -> {                // item: argPos = posizione
                val sk = IntArray(3) { r.i32() }
                val at = ArrayList<ItemAttr>(7)
                for (j in 0 until 7) {
                    val t = r.u8(); val v = r.i16()
                    // Type 0 marks an empty attribute slot; j keeps the original slot index for
                    // the ones kept.
                    if (t != 0) at.add(ItemAttr(t, v, j))
                }
                metti(mio, argPos, ItemInstance(arg1, arg4, sk, at))
                // Any change to the offer cancels both acceptances, so an earlier accept never
                // covers new content.
                ioAccetto = false; luiAccetta = false
            }
            // Removal carries the slot in arg1, not argPos.
            SUB_ITEM_DEL -> { metti(mio, arg1, null); ioAccetto = false; luiAccetta = false }
            SUB_GOLD_ADD -> {                // yang: arg1 senza segno
                // Reinterprets the signed Int as unsigned: -1 becomes 4294967295.
                val yang = arg1.toLong() and 0xFFFFFFFFL
                if (mio) mioYang = yang else suoYang = yang
                ioAccetto = false; luiAccetta = false
            }
            SUB_ACCEPT -> if (mio) ioAccetto = arg1 != 0 else luiAccetta = arg1 != 0
            SUB_END -> clear()
            SUB_ALREADY -> esito = EsitoCommercio.GIA_OCCUPATO
            SUB_LESS_GOLD -> esito = EsitoCommercio.SOLDI
            else -> return false
        }
        // Bumped only when the packet was applied; unknown subtypes leave versione unchanged.
        versione++
        return true
    }

    /** Azzera l'esito una volta mostrato. */
    fun consumaEsito() { if (esito != null) { esito = null; versione++ } }

    /** Il mio item nella casella [pos], o null. */
    fun mio(pos: Int): ItemInstance? = miei.getOrNull(pos)

    /** Snapshot a valori. */
    fun snapshot(): CommercioView = CommercioView(
        attivo = attivo,
        nomeAltro = nomeAltro,
        vidAltro = vidAltro,
        miei = miei.mapIndexedNotNull { i, it -> it?.let { SlotCommercio(i, it) } },
        suoi = suoi.mapIndexedNotNull { i, it -> it?.let { SlotCommercio(i, it) } },
        mioYang = mioYang,
        suoYang = suoYang,
        ioAccetto = ioAccetto,
        luiAccetta = luiAccetta,
        esito = esito,
        versione = versione,
    )

    private fun metti(mio: Boolean, pos: Int, v: ItemInstance?) {
        val lista = if (mio) miei else suoi
        // Out-of-range slots are ignored without error.
        if (pos in lista.indices) lista[pos] = v
    }

    companion object {
        /** Sottotipi del sottopacchetto EXCHANGE. */
        const val SUB_START = 0
        const val SUB_ITEM_ADD = 1
        const val SUB_ITEM_DEL = 2
        const val SUB_GOLD_ADD = 3
        const val SUB_ACCEPT = 4
        const val SUB_END = 5
        const val SUB_ALREADY = 6
        const val SUB_LESS_GOLD = 7

        const val POSTI = 12   // caselle per lato
    }
}
