package com.bravonor.app.ui.finestre

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Stato condiviso del trascinamento.
 *
 * Le aree che possono ricevere un oggetto registrano il proprio
 * rettangolo con [registra]. Quando il dito viene sollevato,
 * [rilascia] trova il bersaglio sotto il punto di rilascio e chiama
 * [alRilascio]; se non è impostata, attiva il ritorno con [rimbalza].
 */
class StatoTrascinamento {

    /** Oggetto attualmente afferrato, null se non c'è trascinamento. */
    var presa: ItemInPresa? by mutableStateOf(null)
        private set

    /** Punto corrente del dito durante il trascinamento (usato per il disegno overlay). */
    var punto: Offset by mutableStateOf(Offset.Zero)
        private set

    /** Bersaglio su cui è il dito al momento — null fuori da ogni bersaglio. */
    var sotto: Bersaglio? by mutableStateOf(null)
        private set

    /** Rettangolo di partenza della presa (in coordinate schermo). */
    var origineRect: Rect by mutableStateOf(Rect.Zero)
        private set

    /** Vero mentre l'oggetto torna alla posizione di partenza. */
    var inRitorno: Boolean by mutableStateOf(false)
        internal set

    /** Callback chiamata al rilascio con l'oggetto e il bersaglio sotto il dito. */
    var alRilascio: ((ItemInPresa, Bersaglio?) -> Unit)? = null

    /** Aree bersaglio registrate, per id. */
    private val aree = mutableStateMapOf<Long, AreaBersaglio>()

    fun registra(id: Long, area: AreaBersaglio) {
        // Registering an existing id replaces its previous area.
        aree[id] = area
    }

    fun dimentica(id: Long) {
        aree.remove(id)
    }

    fun bersaglioAl(punto: Offset): Bersaglio? = bersaglioSotto(aree.values, punto)

    // --- Ciclo di vita della presa ---

    internal fun inizia(oggetto: ItemInPresa, dito: Offset, origine: Rect) {
        presa = oggetto
        punto = dito
        origineRect = origine
        // Cancels any return still running from an earlier drag.
        inRitorno = false
        sotto = bersaglioAl(dito)
    }

    internal fun muovi(dito: Offset) {
        // Moves arriving after posa or before inizia are ignored.
        if (presa == null) return
        punto = dito
        sotto = bersaglioAl(dito)
    }

    /**
     * Rilascio. Se c'è una callback registrata, la chiama e poi il
     * chiamante può scegliere se svuotare [presa] o attivare il ritorno.
     * Se non c'è callback, attiva subito il ritorno.
     */
    internal fun rilascia(dito: Offset): Bersaglio? {
        val inUso = presa ?: return null
        punto = dito
        val bersaglio = bersaglioAl(dito)
        // The target is read before clearing the hover state, so the callback still gets it while
        // the overlay drops its highlight.
        sotto = null
        // Copied to a local because a mutable property cannot be smart-cast to non-null for the
        // call.
        val azione = alRilascio
        if (azione == null) {
            rimbalza()
        } else {
            // The callback does not clear presa; the drag lasts until it or the caller invokes
            // posa or rimbalza.
            azione(inUso, bersaglio)
        }
        return bersaglio
    }

    /**
     * Ends the drag completely, including a return in progress.
     */
    fun posa() {
        presa = null
        sotto = null
        inRitorno = false
    }

    fun rimbalza() {
        // With nothing held this does nothing, so inRitorno is never set without a presa.
        if (presa != null) inRitorno = true
    }
}
