/*
 * Keeps the state of the open refine window: handle fills it from a refine packet, clear empties
 * it, and snapshot copies it out, with every handle or clear bumping versione so snapshot
 * observers see a change.
 */
package com.bravonor.game.world

import com.bravonor.game.net.PacketReader

class RefineState {

    private var materiali: List<MaterialeRefine> = emptyList()

    var aperto: Boolean = false; private set
    var costo: Long = 0; private set
    var probabilita: Int = 0; private set
    var tipo: Int = 0; private set
    var versione: Int = 0; private set
    var vnumRisultato: Int = 0; private set
    /**
     * -1 means no cell, the value clear restores.
     */
    var cella: Int = -1; private set

    fun clear() {
        aperto = false
        cella = -1
        tipo = 0
        costo = 0
        probabilita = 0
        vnumRisultato = 0
        materiali = emptyList()
        versione++
    }

    /** @return false se il pacchetto è troppo corto per essere un refine. */
    fun handle(pkt: ByteArray, nuovo: Boolean): Boolean {
        // Old layout is 59 bytes after the leading byte skipped at offset 1 (1+1+4+4+1+4+4 plus 5
        // slots of 8); the new one adds the tipo byte.
        val min = if (nuovo) 60 else 59
        if (pkt.size < min) return false
        val r = PacketReader(pkt, 1)

        tipo = if (nuovo) r.u8() else 0
        cella = r.u8()
        r.u32() // campo ignorato
        vnumRisultato = r.u32()
        val quanti = r.u8()
        costo = r.i32().toLong()
        probabilita = r.i32()
        // Reads all five slots to consume the packet; keeps only the first quanti with nonzero
        // vnum.
        materiali = List(MATERIALI_MAX) { i ->
            val vnum = r.u32()
            val qt = r.i32()
            if (i < quanti && vnum != 0) MaterialeRefine(vnum, qt) else null
        }.filterNotNull()
        aperto = true
        versione++
        return true
    }

    fun snapshot(): RefineView =
        RefineView(aperto, cella, tipo, costo, probabilita, vnumRisultato, materiali, versione)

    companion object {
        const val MATERIALI_MAX = 5
    }
}
