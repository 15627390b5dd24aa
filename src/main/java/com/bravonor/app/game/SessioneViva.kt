package com.bravonor.app.game

/** Ponte (solo in-process) tra l'uscita di sessione e chi deve reagire:
 *  si registra un callback che chiediUscita invoca. */
object SessioneViva {
    /**
     * Holds one callback: registering replaces it, and with none chiediUscita does nothing.
     */
    @Volatile private var chiusura: (() -> Unit)? = null

    /** L'app è in primo piano? */
    @Volatile var inPrimoPiano: Boolean = true

    fun registraChiusura(f: (() -> Unit)?) { chiusura = f }

    fun chiediUscita() { chiusura?.invoke() }
}
