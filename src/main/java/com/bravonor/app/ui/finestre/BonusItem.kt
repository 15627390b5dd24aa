/*
 * Turns a catalogue entry and an item's attributes into the text lines of an item detail panel. A
 * private table maps each apply type to a label template and a percent flag, and riga fills that
 * template, hides zero values and tags negative values. righeBonus lists the catalogue's innate
 * applies first and then the slot attributes, and bonusPietra describes only the first apply.
 * righeBase reads six positional values and the level limits to build attack or defence lines,
 * depending on the item type.
 */
package com.bravonor.app.ui.finestre

import com.bravonor.app.api.BonusRiga
import com.bravonor.app.api.RigaBase
import com.bravonor.app.game3d.VoceItem
import com.bravonor.game.world.ItemAttr

/*
 * Etichette dei bonus per tipo di apply: testo con segnaposto `{v}` e flag "percentuale".
 * Un bonus con valore 0 non viene mostrato; per i valori NEGATIVI il "+-" diventa "-"
 * e la riga è taggata `negativo`.
 */

private val ETICHETTE: Map<Int, Pair<String, Boolean>> = mapOf(
    1 to ("PV max +{v}" to false),
    2 to ("PM max +{v}" to false),
    3 to ("Vitalità +{v}" to false),
    4 to ("Intelligenza +{v}" to false),
    5 to ("Forza +{v}" to false),
    6 to ("Destrezza +{v}" to false),
    7 to ("Velocità d'attacco +{v}" to false),
    8 to ("Velocità di movimento +{v}" to false),
    9 to ("Velocità d'incantesimo +{v}" to false),
    10 to ("Rigenerazione PV +{v}%" to true),
    11 to ("Rigenerazione PM +{v}%" to true),
    12 to ("Probabilità di avvelenare +{v}%" to true),
    13 to ("Probabilità di stordire +{v}%" to true),
    14 to ("Probabilità di rallentare +{v}%" to true),
    15 to ("Probabilità di colpo critico +{v}%" to true),
    16 to ("Probabilità di perforazione +{v}%" to true),
    17 to ("Forte contro i Semiumani +{v}%" to true),
    18 to ("Forte contro gli Animali +{v}%" to true),
    19 to ("Forte contro gli Orchi +{v}%" to true),
    20 to ("Forte contro i Mistici +{v}%" to true),
    21 to ("Forte contro i Non-morti +{v}%" to true),
    22 to ("Forte contro i Diavoli +{v}%" to true),
    23 to ("Assorbimento PV +{v}" to false),
    24 to ("Assorbimento PM +{v}" to false),
    25 to ("Probabilità di bruciare PM +{v}%" to true),
    26 to ("Probabilità di recuperare PM +{v}%" to true),
    27 to ("Probabilità di bloccare +{v}%" to true),
    28 to ("Probabilità di schivare +{v}%" to true),
    29 to ("Resistenza alle spade +{v}%" to true),
    30 to ("Resistenza alle spade a due mani +{v}%" to true),
    31 to ("Resistenza ai pugnali +{v}%" to true),
    32 to ("Resistenza alle campane +{v}%" to true),
    33 to ("Resistenza ai ventagli +{v}%" to true),
    34 to ("Resistenza alle frecce +{v}%" to true),
    35 to ("Resistenza al fuoco +{v}%" to true),
    36 to ("Resistenza ai fulmini +{v}%" to true),
    37 to ("Resistenza alla magia +{v}%" to true),
    38 to ("Resistenza al vento +{v}%" to true),
    39 to ("Riflessione danni +{v}%" to true),
    40 to ("Riflessione maledizioni +{v}%" to true),
    41 to ("Riduzione del veleno +{v}%" to true),
    42 to ("Recupero PM all'uccisione +{v}" to false),
    43 to ("Probabilità di EXP doppia +{v}%" to true),
    44 to ("Probabilità di Yang doppio +{v}%" to true),
    45 to ("Probabilità di drop oggetti +{v}%" to true),
    46 to ("Bonus pozioni +{v}%" to true),
    47 to ("Recupero PV all'uccisione +{v}" to false),
    48 to ("Immunità allo stordimento" to false),
    49 to ("Immunità al rallentamento" to false),
    50 to ("Immunità alla caduta" to false),
    51 to ("Abilità +{v}" to false),
    52 to ("Distanza dell'arco +{v}" to false),
    53 to ("Attacco +{v}" to false),
    54 to ("Difesa +{v}" to false),
    55 to ("Attacco magico +{v}" to false),
    56 to ("Difesa magica +{v}" to false),
    57 to ("Probabilità di maledire +{v}%" to true),
    58 to ("Energia max +{v}" to false),
    59 to ("Forte contro i Guerrieri +{v}%" to true),
    60 to ("Forte contro i Ninja +{v}%" to true),
    61 to ("Forte contro i Sura +{v}%" to true),
    62 to ("Forte contro gli Sciamani +{v}%" to true),
    63 to ("Forte contro i Mostri +{v}%" to true),
    64 to ("Attacco +{v}%" to true),
    65 to ("Difesa +{v}%" to true),
    66 to ("Esperienza +{v}%" to true),
    67 to ("Tasso di drop oggetti +{v}%" to true),
    68 to ("Tasso di drop Yang +{v}%" to true),
    69 to ("PV max +{v}%" to true),
    70 to ("PM max +{v}%" to true),
    71 to ("Danno delle abilità +{v}%" to true),
    72 to ("Danno degli attacchi normali +{v}%" to true),
    73 to ("Difesa dal danno delle abilità +{v}%" to true),
    74 to ("Difesa dal danno normale +{v}%" to true),
    75 to ("Bonus EXP PC Bang +{v}%" to true),
    76 to ("Bonus drop PC Bang +{v}%" to true),
    77 to ("Consumo PV +{v}%" to true),
    78 to ("Resistenza ai Guerrieri +{v}%" to true),
    79 to ("Resistenza ai Ninja +{v}%" to true),
    80 to ("Resistenza ai Sura +{v}%" to true),
    81 to ("Resistenza agli Sciamani +{v}%" to true),
    82 to ("Energia +{v}" to false),
    83 to ("Difesa +{v}" to false),
    84 to ("Bonus attributo costume +{v}" to false),
    85 to ("Attacco magico +{v}%" to true),
    86 to ("Attacco magico e da mischia +{v}%" to true),
    87 to ("Resistenza al ghiaccio +{v}%" to true),
    88 to ("Resistenza alla terra +{v}%" to true),
    89 to ("Resistenza all'oscurità +{v}%" to true),
    90 to ("Resistenza ai colpi critici +{v}%" to true),
    91 to ("Resistenza alla perforazione +{v}%" to true),
    92 to ("Riduzione del sanguinamento +{v}%" to true),
    93 to ("Probabilità di sanguinamento +{v}%" to true),
    94 to ("Forte contro i Lupi mannari +{v}%" to true),
    95 to ("Resistenza ai Lupi mannari +{v}%" to true),
    96 to ("Resistenza agli artigli +{v}%" to true),
    97 to ("Tasso di consumo Acce +{v}%" to true),
)

/* Stile dei bonus-slot: "slot" per gli slot ≤4, "raro" per gli slot ≥5. */
private fun stileSlot(slot: Int): String = if (slot >= 5) "raro" else "slot"

/**
 * Returns null for a non-positive or unknown type, so callers skip the line. Example: tipo 5 with
 * valore -3 gives "Forza +-3", which becomes "Forza -3" with style "negativo".
 */
private fun riga(tipo: Int, valore: Int, stile: String = "innato"): BonusRiga? {
    if (tipo <= 0) return null
    val (tpl, pct) = ETICHETTE[tipo] ?: return null
    // Only templates with a placeholder are hidden at zero, so labels without one, such as the
    // immunities for types 48–50, always show whatever value they carry.
    if ("{v}" in tpl && valore == 0) return null // valore nullo: riga nascosta
    // The "+-" replacement only changes negative values, and a negative value overrides the
    // caller's style, including "raro" or "slot".
    return BonusRiga(tpl.replace("{v}", valore.toString()).replace("+-", "-"), pct,
        if (valore < 0) "negativo" else stile)
}

/** Righe bonus: innati dell'item del catalogo + slot. Ordine = ordine degli slot. */
fun righeBonus(voce: VoceItem?, attrs: List<ItemAttr>): List<BonusRiga> {
    // The order of the additions below is the display order: innate applies first, then the
    // attributes in list order.
    val out = ArrayList<BonusRiga>()
    // Bonus INNATI dell'item (stile "innato"), in alto prima dei bonus-slot.
    voce?.applies?.forEach { (tipo, valore) -> riga(tipo, valore)?.let { out.add(it) } }
    // Each attribute's slot picks its style, so slot 4 gives "slot" and slot 5 gives "raro".
    // Attributes with an unknown type or a zero value are dropped without notice.
    attrs.forEach { a -> riga(a.type, a.value, stileSlot(a.slot))?.let { out.add(it) } }
    return out
}

/** Descrizione della pietra inserita: il PRIMO apply innato della pietra.
 *  null se la pietra non ha bonus applicabili. */
fun bonusPietra(voce: VoceItem?): String? {
    // A null entry, null applies or an empty list all give null.
    val (tipo, valore) = voce?.applies?.firstOrNull() ?: return null
    // Later applies are never tried, so a first apply with an unknown type or a zero value makes
    // the whole result null.
    return riga(tipo, valore)?.testo
}

/** RIGHE BASE dell'item:
 *   • LIMIT LEVEL (solo se ≠ 0);
 *   • ARMA (ITEM_WEAPON): "Valore d'attacco" (min - max) e "Valore attacco magico" se magico > 0;
 *   • ARMATURA (ITEM_ARMOR): "Difesa" (= difesa + bonus refine×2) e "Difesa magica" se > 0.
 *  Servono almeno 6 valori, altrimenti nessuna riga. */
fun righeBase(voce: VoceItem?): List<RigaBase> {
    // Valori: [0] difesa magica, [1..2] attacco magico min/max (per l'armatura [1] è la difesa),
    // [3..4] attacco min/max, [5] bonus refine.
    val v = voce?.valori ?: return emptyList()
    // With fewer than six values even the level-limit lines below are skipped, because the
    // function returns before reading the limits.
    if (v.size < 6) return emptyList()
    // The index meaning depends on the type: weapons read v[1..2] as magic attack, while armour
    // reads v[1] as its base defence.
    val (difMagica, magMin, magMax) = Triple(v[0], v[1], v[2])
    val attMin = v[3]
    val attMax = v[4]
    // The refine bonus is added once to weapon values and twice to armour defence.
    val bonusRefine = v[5]
    val out = ArrayList<RigaBase>()
    // The limit type is matched case-insensitively, and each LEVEL entry with a non-zero value
    // adds its own line.
    voce?.limiti?.forEach { (tipo, vl) ->
        if (tipo.uppercase() == "LEVEL" && vl != 0) out.add(RigaBase("Da liv: $vl"))
    }
    // The type must equal one of the two names exactly after uppercasing, so any other type, or a
    // null type, leaves only the level lines.
    when (voce?.tipo?.uppercase()) {
        "ITEM_WEAPON" -> {
            // Example: attMin 10, attMax 15 and refine 4 give "Valore d'attacco 14 - 18".
            val dmin = attMin + bonusRefine
            val dmax = attMax + bonusRefine
            // When the maximum does not exceed the minimum, a single value is shown, and a zero
            // value is hidden entirely.
            if (dmax > dmin) out.add(RigaBase("Valore d'attacco $dmin - $dmax", "positivo"))
            else if (dmin != 0) out.add(RigaBase("Valore d'attacco $dmin", "positivo"))
            // The magic line appears if either bound is positive, and the refine bonus is added to
            // both bounds.
            if (magMin > 0 || magMax > 0) {
                val amin = magMin + bonusRefine
                val amax = magMax + bonusRefine
                // Equal bounds, or a maximum below the minimum, print only the minimum.
                if (amax > amin)
                    out.add(RigaBase("Valore attacco magico $amin - $amax", "positivo"))
                else
                    out.add(RigaBase("Valore attacco magico $amin", "positivo"))
            }
        }
        "ITEM_ARMOR" -> {
            // Example: a base defence of 20 with refine 3 gives "Difesa 26". A base of 0 hides the
            // line even when a refine bonus is present.
            if (magMin > 0) {
                val def = magMin + bonusRefine * 2
                out.add(RigaBase("Difesa " + def))
            }
            // Magic defence is shown without any refine bonus.
            if (difMagica > 0) out.add(RigaBase("Difesa magica " + difMagica))
        }
    }
    // The lines come out in the order level limits first, then the type-specific lines.
    return out
}
