package com.bravonor.app.ui.finestre

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.game.world.MagazzinoView
import com.bravonor.game.world.SlotGioco

// Contenuto della finestra del magazzino: griglia, yang, linguette delle pagine e tasti.
internal class FinestraMagazzinoBody(
    private val trascina: StatoTrascinamento,
    private val paginaViva: Int,
    private val perPos: Map<Int, SlotGioco>,
    private val catalogo: ManifestItem?,
    private val onPreleva: (Int) -> Unit,
    private val conDenaro: Boolean,
    private val magazzino: MagazzinoView,
    private val pagine: Int,
    private val altezza: Int,
    private val onChiudi: () -> Unit,
    private val dettaglio: MutableState<SlotGioco?>,
    private val denaroAperto: MutableState<Boolean>,
    private val pagina: MutableIntState,
    private val cambioAperto: MutableState<Boolean>,
) : @Composable (BoxScope) -> Unit {
    /**
     * The drop-target Box is emitted first, so the grid, yang plate, tabs and buttons are all
     * drawn above it.
     */
    @Composable
    override fun invoke(scope: BoxScope) {
        // Tutta la finestra è bersaglio di rilascio per il magazzino.
        Box(modifier = Modifier.fillMaxSize().bersaglioRilascio(
            tipo = TipoBersaglio.MAGAZZINO, cella = -1, stato = trascina,
        ))
        // Griglia della pagina corrente; la scelta di una casella ne apre il dettaglio.
        scope.Griglia(paginaViva, perPos, catalogo, trascina, onPreleva) { dettaglio.value = it }
        // Yang del magazzino: aprono il dialogo del denaro.
        if (conDenaro) scope.TargaYangMagazzino(magazzino.yang) { denaroAperto.value = true }
        // With a single page no tabs appear, so nothing here changes pagina.
        if (pagine > 1) {
            // Linguette delle pagine, solo se ce n'è più di una.
            scope.LinguettePagine(pagine, paginaViva, altezza) { pagina.intValue = it }
        }
        // Modifica password: apre il dialogo di cambio.
        scope.TastoLargo("Modifica password", altezza, spostamento = 58) { cambioAperto.value = true }
        // Passes onChiudi directly. This button and the password button share altezza and differ
        // only in sotto, 37 versus 58.
        scope.TastoLargo("Chiudi", altezza, spostamento = 37, onClick = onChiudi)
    }
}
