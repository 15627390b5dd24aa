package com.bravonor.app

import com.bravonor.app.api.Inventario
import com.bravonor.app.api.Scheda
import com.bravonor.app.api.WhoAmI

/**
 * Le schermate dell'app. Le schede portano dentro ciò che serve per tornare
 * indietro alla schermata da cui sono state aperte.
 */
internal sealed interface Schermata {
    data object Caricamento : Schermata
    data object Login : Schermata
    data class Home(val dati: WhoAmI) : Schermata
    data class SchedaPg(val dati: Scheda, val home: Home) : Schermata
    /**
     * Keeps the full SchedaPg, which keeps its Home, so going back can retrace both screens.
     */
    data class InventarioPg(val dati: Inventario, val scheda: SchedaPg) : Schermata
    /**
     * da is the sheet screen to return to.
     */
    data class Gioco(val scheda: Scheda, val account: String, val da: SchedaPg) : Schermata
}
