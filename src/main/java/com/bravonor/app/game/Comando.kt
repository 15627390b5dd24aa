package com.bravonor.app.game

/**
 * Comandi dell'utente.
 */
sealed interface Comando {
    /**
     * Because Comando is sealed, all its subtypes live in this module, and a when over it with no
     * else branch must list each one. Adding a command makes such whens fail to compile until they
     * handle it.
     */
    data class VaiA(val x: Float, val y: Float) : Comando
    data class Interagisci(val vid: Int) : Comando
    data class Raccogli(val vid: Int) : Comando
    /**
     * Commands without arguments are data objects: a single instance each, equal only to itself,
     * and printed by name.
     */
    data object Fermati : Comando
    data class Bersaglia(val vid: Int) : Comando
    data class UsaOggetto(val window: Int, val cella: Int) : Comando
    /** Sposta [count] item dalla cella [da] della [window] alla cella [a] della [aWindow]. */
    data class SpostaOggetto(val window: Int, val da: Int, val aWindow: Int, val a: Int, val count: Int) : Comando
    /**
     * Unlike UsaOggetto, this addresses a cella with no window.
     */
    data class ButtaOggetto(val cella: Int, val count: Int) : Comando
    data class ProponiScambio(val vid: Int, val cella: Int) : Comando
    data object AccettaScambio : Comando
    data object AnnullaScambio : Comando
    // Negozi/NPC
    data class Compra(val pos: Int) : Comando
    data class Vendi(val pos: Int, val count: Int) : Comando
    data object ChiudiNegozio : Comando
    data class RispostaQuest(val idx: Int) : Comando
    data object ChiudiQuest : Comando
    data object ChiudiMagazzino : Comando
    data object ConsumaEsitoCommercio : Comando
    /** Deposita un item dalla borsa (window/cella) nel magazzino cella [cellaMagazzino]. */
    data class Deposita(val window: Int, val cella: Int, val cellaMagazzino: Int) : Comando
    /** Sblocca il magazzino con il PIN. */
    data class PinMagazzino(val pin: String) : Comando
    /** Preleva dal magazzino (cella [cellaMagazzino]) nella borsa cella [cellaBorsa]. */
    data class Preleva(val cellaMagazzino: Int, val cellaBorsa: Int) : Comando
    /** Porge un item (cella) a un altro player/NPC (vid). */
    data class PorgiOggetto(val vid: Int, val cella: Int) : Comando
    /** Offri all'altro player il proprio item dalla borsa [cella] nel commercio. */
    data class OffriOggetto(val cella: Int) : Comando
    /** Offri yang nel commercio. */
    data class OffriYang(val yang: Long) : Comando
    /** Ritira il proprio item dall'offerta (slot [pos]). */
    data class RitiraOggetto(val pos: Int) : Comando
    /** Sposta un item DENTRO il magazzino (cella → cella). */
    data class SpostaInMagazzino(val da: Int, val a: Int) : Comando
    data object Potenzia : Comando
    data object AnnullaPotenziamento : Comando
    data class Chat(val testo: String) : Comando
}
