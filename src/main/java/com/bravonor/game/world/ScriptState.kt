package com.bravonor.game.world

import com.bravonor.game.net.PacketReader

/**
 * Stato del dialogo script NPC: testo ripulito dai tag e scelte raccolte dai
 * tag `[QUESTION ...]`.
 */
class ScriptState {
    var aperto: Boolean = false
        private set
    var skin: Int = 0
        private set
    var versione: Int = 0
        private set

    private var testo: String = ""
    private var scelte: List<String> = emptyList()

    /** Vero se il testo contiene `[DONE]` o `[NEXT]`. */
    private var tastoChiusura: Boolean = false

    fun clear() {
        aperto = false
        skin = 0
        testo = ""
        scelte = emptyList()
        tastoChiusura = false
        versione++
    }

    fun handle(pkt: ByteArray): Boolean {
        if (pkt.size < 6) return false
        val r = PacketReader(pkt, 1)
        val size = r.u16()
        skin = r.u8()
        r.u16() // scartato
        val end = minOf(size, pkt.size)
        val raw = if (end > 6) String(pkt, 6, end - 6, Charsets.ISO_8859_1) else ""
        analizza(raw.substringBefore('\u0000'))
        if (testo.isBlank() && scelte.isEmpty()) {
            // Niente da mostrare: un dialogo vuoto chiude la finestra.
            if (aperto) {
                aperto = false
                testo = ""
                scelte = emptyList()
                versione++
            }
        } else {
            aperto = true
            versione++
        }
        return true
    }

    private fun analizza(grezzo: String) {
        val testoPulito = StringBuilder()
        val scelte = ArrayList<String>()
        var cursore = 0
        tastoChiusura = false
        while (cursore < grezzo.length) {
            val apri = grezzo.indexOf('[', cursore)
            if (apri < 0) {
                testoPulito.append(grezzo.substring(cursore))
                break
            }
            testoPulito.append(grezzo.substring(cursore, apri))
            val chiudi = grezzo.indexOf(']', apri + 1)
            if (chiudi < 0) {
                testoPulito.append(grezzo.substring(apri))
                break
            }
            val contenuto = grezzo.substring(apri + 1, chiudi).trim()
            interpretaTag(contenuto, testoPulito, scelte)
            cursore = chiudi + 1
        }
        this.testo = testoPulito.toString().trim()
        this.scelte = scelte
    }

    private fun interpretaTag(
        tag: String,
        righe: StringBuilder,
        bottoni: MutableList<String>,
    ) {
        when (tag.substringBefore(' ').uppercase()) {
            "ENTER" -> righe.append('\n')
            "DONE", "NEXT" -> tastoChiusura = true
            "QUESTION" -> {
                // Ogni voce non vuota dopo il nome del tag (le voci sono separate da '|') diventa un bottone.
                val corpo = tag.substringAfter(' ', "")
                corpo.split('|')
                    .map { it.substringAfter(';', it).trim() }
                    .filter { it.isNotEmpty() }
                    .forEach(bottoni::add)
            }
            "QUESTBUTTON_CLOSE", "QUESTBUTTON" -> {}
        }
    }

    /**
     * Modello per la UI; null se il dialogo è chiuso.
     */
    fun snapshot(): QuestView? = if (aperto) {
        QuestView(
            skin,
            testo,
            scelte,
            tastoChiusura,
            versione,
        )
    } else null

    companion object {
        /** Risposta speciale di chiusura. */
        const val RISPOSTA_CHIUSURA: Int = 0xFE
    }
}
