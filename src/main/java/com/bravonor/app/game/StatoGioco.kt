/*
 * Holds one immutable snapshot of the game client's state: phase and message, the character's
 * identity, position and walk target, current and maximum vitals, nearby entities and ground
 * items, the selected target, chat and log lines, the map, and optional panel views. Being a data
 * class, it is changed only by building a new instance, usually with copy.
 */
package com.bravonor.app.game

import com.bravonor.game.world.CommercioView
import com.bravonor.game.world.EntityView
import com.bravonor.game.world.GroundItem
import com.bravonor.game.world.InventarioView
import com.bravonor.game.world.MagazzinoView
import com.bravonor.game.world.NegozioView
import com.bravonor.game.world.QuestView
import com.bravonor.game.world.RefineView

/**
 * Every field has a default, so StatoGioco() gives an empty state: zero numbers, empty strings and
 * lists, and null for the six panel views. The one exception is bersaglioHpPct, which starts at -1
 * rather than 0.
 */
data class StatoGioco(
    val fase: Fase = Fase.FERMO,
    val messaggio: String = "",
    val nomePg: String = "",
    val vid: Int = 0,
    val razza: Int = 0,
    val x: Float = 0f,
    val y: Float = 0f,
    val inCammino: Boolean = false,
    val rotazione: Float = 0f,
    val metaX: Float = 0f,
    val metaY: Float = 0f,
    val hp: Int = 0,
    val hpMax: Int = 0,
    val sp: Int = 0,
    val spMax: Int = 0,
    val vigore: Int = 0,
    val vigoreMax: Int = 0,
    val livello: Int = 0,
    val correzioni: Int = 0,
    val entita: List<EntityView> = emptyList(),
    val oggetti: List<GroundItem> = emptyList(),
    val bersaglio: Int = 0,
    val bersaglioNome: String = "",
    val bersaglioLivello: Int = 0,
    val bersaglioHpPct: Int = -1,
    val bersaglioNpc: Boolean = false,
    val mieiColpi: Int = 0,
    val chat: List<String> = emptyList(),
    val log: List<String> = emptyList(),
    val mappa: String = "",
    val conGriglia: Boolean = false,
    val tappe: Int = 0,
    val negozio: NegozioView? = null,
    val inventarioGioco: InventarioView? = null,
    val quest: QuestView? = null,
    val magazzino: MagazzinoView? = null,
    val commercio: CommercioView? = null,
    val potenziamento: RefineView? = null,
)
