package com.bravonor.game.world

import com.bravonor.game.net.PacketReader

/**
 * Modello dell'inventario sincronizzato dal server. Il rendering legge [snapshot].
 *
 * Le finestre gestite sono:
 *  - 1: INVENTORY (borsa; le celle da 180 in poi sono l'equipaggiamento);
 *  - 2: EQUIPMENT;
 *  - 3: SAFEBOX (solo se [magazzino] è presente).
 *
 * Le altre finestre restano ignorate.
 */
class InventoryState {

    private val borsa = arrayOfNulls<ItemInstance>(InventarioLayout.BORSA)
    private val equip = arrayOfNulls<ItemInstance>(InventarioLayout.EQUIP)
    /** Magazzino aperto, null se chiuso. */
    var magazzino: SafeboxState? = null

    /**
     * Out-of-range cells read as empty; window 3 reads nothing while no safebox is open.
     */
    private fun leggi(window: Int, cell: Int): ItemInstance? = when {
        window == Windows.EQUIPMENT -> equip.getOrNull(cell)
        // Nella finestra INVENTORY l'equipaggiamento segue le caselle della borsa.
        window == Windows.INVENTORY && cell >= InventarioLayout.BORSA -> equip.getOrNull(cell - InventarioLayout.BORSA)
        window == Windows.INVENTORY -> borsa.getOrNull(cell)
        window == Windows.SAFEBOX -> magazzino?.casella(cell)
        else -> null
    }

    var yang: Long = 0
        internal set

    /** Cambia ad ogni mutazione dello stato. */
    var versione: Int = 0
        private set

    /**
     * The safebox is left untouched; only bag, equipment and yang are reset.
     */
    fun clear() {
        for (i in borsa.indices) borsa[i] = null
        for (i in equip.indices) equip[i] = null
        yang = 0
        versione++
    }

    /**
     * Reading starts at offset 1, past the header byte. A vnum of 0 empties the cell.
     */
    fun itemSet(pkt: ByteArray, esteso: Boolean): Boolean {
        val p = PacketReader(pkt, 1)
        val window = p.u8()
        val cell = p.u16()
        val vnum = p.u32()
        val count = p.u8()
        // The extended packet carries 9 extra bytes here; skipping them keeps sockets and
        // attributes aligned.
        if (esteso) p.skip(9) // campi estesi non usati
        val sockets = IntArray(3) { p.i32() }
        val attr = leggiAttr(p)
        posa(window, cell, if (vnum == 0) null else ItemInstance(vnum, count, sockets, attr))
        return true
    }

    fun itemUpdate(pkt: ByteArray): Boolean {
        val p = PacketReader(pkt, 1)
        val window = p.u8()
        val cell = p.u16()
        val count = p.u8()
        val sockets = IntArray(3) { p.i32() }
        val attr = leggiAttr(p)
        // An update for an empty cell is dropped; the vnum always comes from the stored item.
        val corrente = leggi(window, cell) ?: return true
        posa(window, cell, corrente.copy(count = count, sockets = sockets, attrs = attr))
        return true
    }

    private fun leggiAttr(p: PacketReader): List<ItemAttr> {
        val lista = ArrayList<ItemAttr>(7)
        // All 7 pairs are read even when empty, so the reader stays aligned; slot keeps the
        // original position.
        for (i in 0 until 7) {
            val tipo = p.u8()
            val valore = p.i16()
            if (tipo != 0) lista.add(ItemAttr(tipo, valore, i))
        }
        return lista
    }

    /**
     * Unknown windows and out-of-range cells are dropped without bumping versione.
     */
    private fun posa(window: Int, cell: Int, item: ItemInstance?) {
        when {
            window == Windows.EQUIPMENT -> if (cell in equip.indices) equip[cell] = item
            window == Windows.INVENTORY && cell >= InventarioLayout.BORSA -> {
                val idx = cell - InventarioLayout.BORSA
                if (idx in equip.indices) equip[idx] = item
            }
            window == Windows.INVENTORY && cell in borsa.indices -> borsa[cell] = item
            else -> {
                // Il magazzino non cambia la versione dell'inventario.
                if (window == Windows.SAFEBOX) magazzino?.imposta(cell, item)
                return
            }
        }
        versione++
    }

    /** Istantanea per il rendering: liste ordinate, niente riferimenti mutabili. */
    fun snapshot(): InventarioView {
        val b = ArrayList<SlotGioco>()
        // The slot index is the cell index, so gaps between items are preserved.
        for (i in borsa.indices) borsa[i]?.let { b.add(SlotGioco(i, it)) }
        val e = ArrayList<SlotGioco>()
        for (i in equip.indices) equip[i]?.let { e.add(SlotGioco(i, it)) }
        return InventarioView(b, e, yang, versione)
    }
}
