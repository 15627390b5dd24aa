package com.bravonor.game.world

import com.bravonor.game.net.PacketReader

/**
 * Stato del magazzino (safebox): apertura, richiesta del PIN, numero di righe
 * e oggetti per casella.
 */
class SafeboxState {
    var aperto: Boolean = false
        private set

    /** `true` mentre la finestra PIN è in attesa (o di nuovo da mostrare dopo un PIN sbagliato). */
    var chiedePin: Boolean = false
        private set

    /** `true` dopo un PIN rifiutato; si spegne quando il PIN viene inviato di nuovo. */
    var pinRifiutato: Boolean = false
        private set

    /** Righe da [LARGHEZZA] caselle. */
    var righe: Int = 0
        private set

    /** Contatore monotono: incrementa a ogni mutazione. */
    var versione: Int = 0
        private set

    /** Oggetti indicizzati per casella. */
    private val posti = arrayOfNulls<ItemInstance>(MAX_CASELLE)

    fun clear() {
        posti.fill(null)
        aperto = false
        chiedePin = false
        pinRifiutato = false
        righe = 0
        versione++
    }

    /**
     * Apertura: il secondo byte è il numero di righe, zero righe = chiuso.
     * Azzera anche lo stato del PIN.
     */
    fun dimensione(pkt: ByteArray): Boolean {
        if (pkt.size < 2) return false
        righe = pkt[1].toInt() and 0xff
        aperto = righe > 0
        chiedePin = false
        pinRifiutato = false
        versione++
        return true
    }

    /**
     * Posa un oggetto: posizione, vnum, quantità, 3 socket e 7 attributi.
     * Un vnum 0 svuota la casella.
     */
    fun posa(pkt: ByteArray): Boolean {
        if (pkt.size < 51) return false
        val l = PacketReader(pkt, 1)
        l.u8()
        val slot = l.u16()
        val vnum = l.u32()
        val count = l.u8()
        l.skip(9)
        val sockets = IntArray(3) { l.i32() }
        val attrs = ArrayList<ItemAttr>(7)
        repeat(7) {
            val type = l.u8()
            val value = l.i16()
            if (type != 0) attrs.add(ItemAttr(type, value, it))
        }
        metti(slot, if (vnum == 0) null else ItemInstance(vnum, count, sockets, attrs))
        return true
    }

    /** Svuota la casella indicata dal secondo byte. */
    fun togli(pkt: ByteArray): Boolean {
        if (pkt.size < 2) return false
        metti(pkt[1].toInt() and 0xff, null)
        return true
    }

    /** PIN sbagliato: chiude il magazzino e richiede di nuovo il PIN segnalando il rifiuto. */
    fun pinSbagliato(): Boolean {
        pinRifiutato = true
        chiedePin = true
        aperto = false
        versione++
        return true
    }

    /**
     * Comandi chat: riconosce solo quelli legati al safebox.
     */
    fun comando(testo: String): Boolean = when (testo) {
        CMD_CHIEDI_PIN -> {
            // Finestra PIN da mostrare (o ri-mostrare dopo un rifiuto, che resta segnalato).
            chiedePin = true
            versione++
            true
        }
        CMD_CHIUDI -> {
            clear()
            true
        }
        else -> false
    }

    /** Il PIN è stato inviato: nasconde la richiesta e il segnale di rifiuto. */
    fun pinInviato() {
        if (chiedePin || pinRifiutato) {
            chiedePin = false
            pinRifiutato = false
            versione++
        }
    }

    fun casella(pos: Int): ItemInstance? = posti.getOrNull(pos)

    fun imposta(pos: Int, item: ItemInstance?) = metti(pos, item)

    fun snapshot(): MagazzinoView {
        val slot = buildList {
            posti.forEachIndexed { index, item -> if (item != null) add(SlotGioco(index, item)) }
        }
        return MagazzinoView(
            aperto,
            chiedePin,
            pinRifiutato,
            slot,
            0L,
            righe * LARGHEZZA,
            versione,
        )
    }

    private fun metti(pos: Int, item: ItemInstance?) {
        if (pos !in posti.indices) return
        posti[pos] = item
        versione++
    }

    companion object {
        /** Caselle per riga. */
        const val LARGHEZZA = 5

        /** Numero massimo di caselle. */
        const val MAX_CASELLE = 225

        /** Comando chat che chiede il PIN. */
        const val CMD_CHIEDI_PIN = "ShowMeSafeboxPassword"

        /** Comando chat che chiude il magazzino. */
        const val CMD_CHIUDI = "CloseSafebox"
    }
}
