/*
 * Defines a closed set of outcomes, each case carrying just the indices, count, id or origin it
 * needs, so a `when` over EsitoRilascio is checked for exhaustiveness by the compiler.
 */
package com.bravonor.app.ui.finestre

sealed interface EsitoRilascio {
    /**
     * Holds no data, so one shared object serves every use.
     */
    data object Niente : EsitoRilascio
    data class Deposita(val cellaBorsa: Int, val cellaMagazzino: Int) : EsitoRilascio
    data class Preleva(val cellaMagazzino: Int, val cellaBorsa: Int) : EsitoRilascio
    data class Equipaggia(val cella: Int) : EsitoRilascio
    data class ButtaATerra(val cella: Int, val count: Int) : EsitoRilascio
    data class AggiungiACommercio(val cella: Int) : EsitoRilascio
    data class AvviaCommercio(val vid: Int, val cella: Int) : EsitoRilascio
    data class TogliDaCommercio(val pos: Int) : EsitoRilascio
    /**
     * Unlike SpostaInMagazzino, carries an OrigineItem alongside the two indices.
     */
    data class Sposta(val origine: OrigineItem, val da: Int, val a: Int) : EsitoRilascio
    data class SpostaInMagazzino(val da: Int, val a: Int) : EsitoRilascio
    data class Potenzia(val vid: Int, val cella: Int) : EsitoRilascio
}
