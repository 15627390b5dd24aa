package com.bravonor.app.ui.finestre

import com.bravonor.app.api.RigaBase
import com.bravonor.app.api.SocketInv
import com.bravonor.app.game3d.ManifestItem
import com.bravonor.app.ui.DettaglioItem
import com.bravonor.game.world.ItemInstance
import java.util.Locale

/** Soglia vnum da cui un socket contiene una pietra del catalogo; sotto, il socket è argento vuoto. */
private const val SOGLIA_PIETRA = 1000

/** Pannello dettaglio di un item di gioco: nome, quantità, righe base, bonus e socket.
 *  [prezzo] se presente → riga "Prezzo: N yang" IN ALTO. */
fun dettaglioDaItem(item: ItemInstance, catalogo: ManifestItem?, prezzo: Long? = null): DettaglioItem {
    // With no catalog or no entry, base rows and bonuses are empty and only the price row can
    // appear.
    val voce = catalogo?.voce(item.vnum)
    // PREZZO in cima alle righe base, se presente.
    val base = buildList {
        if (prezzo != null) add(RigaBase("Prezzo: ${formattaYangTip(prezzo)} yang"))
        addAll(righeBase(voce))
    }
    // Socket solo per armi e armature: argento sotto soglia, pietra del catalogo altrimenti.
    val sockets = if (voce?.tipo?.startsWith("ITEM_WEAPON") == true || voce?.tipo?.startsWith("ITEM_ARMOR") == true) {
        // Values 0 and -1 are skipped; the type test is a case-sensitive prefix match, unlike the
        // exact match in righeBase.
        item.sockets.filter { it != 0 && it != -1 }.map { vnum ->
            if (vnum < SOGLIA_PIETRA) SocketInv(true, null, null, "argento")
            else {
                // A stone missing from the catalog keeps its vnum but has no name, icon or
                // description.
                val pietra = catalogo?.voce(vnum)
                SocketInv(false, vnum, catalogo?.nome(vnum), "argento",
                    icona = pietra?.icona?.takeIf { it.isNotEmpty() },
                    bonus = bonusPietra(pietra))
            }
        }
    } else emptyList()
    // Without a catalog name the item is shown as "#" followed by its vnum.
    return DettaglioItem(
        nome = catalogo?.nome(item.vnum) ?: "#${item.vnum}",
        count = item.count,
        base = base,
        bonus = righeBonus(voce, item.attrs),           // innati + slot
        sockets = sockets,
    )
}

/** Formatta un prezzo in yang col separatore delle migliaia (es. 1500000 → "1.500.000"),
 *  con il punto come separatore. */
private fun formattaYangTip(y: Long): String =
    "%,d".format(Locale.ROOT, y).replace(',', '.')
