/*
 * Holds a fixed table of map definitions and answers lookups by point, by name and by index, each
 * done as a linear scan of ALL. The point lookup keeps every entry whose contains accepts the
 * point and picks one with a comparator, computing width times height as a Long so large
 * rectangles cannot overflow Int while being ranked. The Float overloads truncate and delegate to
 * the Int version, and nameAt falls back to a fixed string when nothing matches. The object keeps
 * no mutable state of its own, so the lookups can be called in any order.
 */
package com.bravonor.game.world

/**
 * As a Kotlin object, Maps is a single instance whose ALL list is built when the object is first
 * accessed, so the first lookup of any kind pays for constructing every entry.
 */
object Maps {
    /**
     * Each entry passes a name, an index and four coordinates to MapDef. List order matters only
     * to byName and byIndex, which return the first match; at ranks its candidates itself. Where
     * rectangles overlap, index 0 loses to any non-zero index. For example, metin2_map_spiderd and
     * metin2_map_spiderdungeon are built with the same four numbers, so a point inside them yields
     * metin2_map_spiderdungeon (104). metin2_map_spiderdungeon_02_1 and
     * metin2_map_spiderdungeon_03_old share both their numbers and index 0, so their areas tie and
     * name order picks the _02_1 entry.
     */
    val ALL: List<MapDef> = listOf(
        MapDef("Metin2_map_CapeDragonHead",301,1024000,1664000,1177600,1817600),
        MapDef("deep_underwater_cave",131,2099200,3737600,2176000,3814400),
        MapDef("gm_guild_build",200,999900,999900,1025500,1025500),
        MapDef("map_n_snowm_01",61,358400,153600,512000,307200),
        MapDef("map_n_snowm_02",0,0,1049600,153600,1203200),
        MapDef("map_n_threeway",64,256000,665600,409600,819200),
        MapDef("metin2_guild_village_01",6,204800,204800,256000,256000),
        MapDef("metin2_guild_village_02",26,614400,384000,665600,435200),
        MapDef("metin2_guild_village_03",46,256000,819200,307200,870400),
        MapDef("metin2_map",140,3270400,1271200,3372800,1399200),
        MapDef("metin2_map_BayBlackSand",303,1049600,1510400,1126400,1664000),
        MapDef("metin2_map_Mt_Thunder",304,1126400,1510400,1228800,1664000),
        MapDef("metin2_map_WL_01",69,1049600,716800,1152000,819200),
        MapDef("metin2_map_a1",1,409600,896000,512000,1024000),
        MapDef("metin2_map_a2_1",0,614400,1049600,768000,1203200),
        MapDef("metin2_map_a3",3,307200,819200,409600,921600),
        MapDef("metin2_map_b1",21,0,102400,102400,230400),
        MapDef("metin2_map_b3",23,102400,204800,204800,307200),
        MapDef("metin2_map_battlearena01",0,665600,230400,716800,281600),
        MapDef("metin2_map_battlearena02",0,716800,230400,768000,281600),
        MapDef("metin2_map_battlearena03",0,768000,230400,819200,281600),
        MapDef("metin2_map_bf",0,972800,0,1024000,51200),
        MapDef("metin2_map_bf_02",0,921600,51200,972800,102400),
        MapDef("metin2_map_bf_03",0,972800,51200,1024000,102400),
        MapDef("metin2_map_c1",41,921600,204800,1024000,332800),
        MapDef("metin2_map_c3",43,819200,204800,921600,307200),
        MapDef("metin2_map_dawnmistwood",302,1177600,1664000,1356800,1766400),
        MapDef("metin2_map_devilcatacomb",216,307200,1203200,512000,1408000),
        MapDef("metin2_map_deviltower1",66,204800,665600,281600,742400),
        MapDef("metin2_map_dragon_timeattack_01",0,0,307200,51200,409600),
        MapDef("metin2_map_dragon_timeattack_02",0,51200,307200,102400,409600),
        MapDef("metin2_map_dragon_timeattack_03",0,102400,307200,153600,409600),
        MapDef("metin2_map_duel",112,844800,0,870400,25600),
        MapDef("metin2_map_empirewar01",181,972800,102400,1024000,153600),
        MapDef("metin2_map_empirewar02",182,921600,153600,972800,204800),
        MapDef("metin2_map_empirewar03",183,972800,153600,1024000,204800),
        MapDef("metin2_map_ew02",0,256000,51200,358400,153600),
        MapDef("metin2_map_fielddungeon",100,3200000,0,3251200,51200),
        MapDef("metin2_map_football",0,9704000,0,9755200,51200),
        MapDef("metin2_map_guild_01",4,128000,0,179200,51200),
        MapDef("metin2_map_guild_02",24,179200,0,230400,51200),
        MapDef("metin2_map_guild_03",44,230400,0,281600,51200),
        MapDef("metin2_map_guild_inside01",0,793600,0,819200,25600),
        MapDef("metin2_map_holyplace_flame",0,1408000,0,1459200,51200),
        MapDef("metin2_map_milgyo",65,537600,51200,640000,153600),
        MapDef("metin2_map_milgyo_a",0,153600,1049600,256000,1152000),
        MapDef("metin2_map_monkey_dungeon",107,819200,51200,896000,128000),
        MapDef("metin2_map_monkey_dungeon2",108,128000,640000,204800,716800),
        MapDef("metin2_map_monkey_dungeon3",109,128000,716800,204800,793600),
        MapDef("metin2_map_monkey_dungeon_11",5,768000,435200,844800,512000),
        MapDef("metin2_map_monkey_dungeon_12",25,844800,435200,921600,512000),
        MapDef("metin2_map_monkey_dungeon_13",45,921600,435200,998400,512000),
        MapDef("metin2_map_n_desert_01",63,204800,486400,358400,640000),
        MapDef("metin2_map_n_desert_02",0,307200,1049600,460800,1203200),
        MapDef("metin2_map_n_flame_01",62,588800,614400,742400,768000),
        MapDef("metin2_map_n_flame_02",0,460800,1049600,614400,1203200),
        MapDef("metin2_map_n_flame_dungeon_01",351,742400,614400,819200,691200),
        MapDef("metin2_map_naga1",0,384000,0,512000,128000),
        MapDef("metin2_map_nusluck01",70,819200,716800,870400,768000),
        MapDef("metin2_map_oxevent",113,870400,0,921600,51200),
        MapDef("metin2_map_pvp_arena",0,844800,844800,870400,870400),
        MapDef("metin2_map_resources_zon",101,3200000,51200,3225600,76800),
        MapDef("metin2_map_shinsutest_01",0,1024000,537600,1100800,614400),
        MapDef("metin2_map_siege_01",0,102400,332800,179200,409600),
        MapDef("metin2_map_siege_02",0,179200,332800,256000,409600),
        MapDef("metin2_map_siege_03",0,256000,332800,332800,409600),
        MapDef("metin2_map_skipia_dungeon_01",72,0,1203200,153600,1356800),
        MapDef("metin2_map_skipia_dungeon_011",0,0,1356800,153600,1510400),
        MapDef("metin2_map_skipia_dungeon_012",0,0,1510400,153600,1664000),
        MapDef("metin2_map_skipia_dungeon_013",0,0,1664000,153600,1817600),
        MapDef("metin2_map_skipia_dungeon_02",73,153600,1203200,307200,1356800),
        MapDef("metin2_map_skipia_dungeon_021",0,153600,1356800,307200,1510400),
        MapDef("metin2_map_skipia_dungeon_022",0,153600,1510400,307200,1664000),
        MapDef("metin2_map_skipia_dungeon_023",0,153600,1664000,307200,1817600),
        MapDef("metin2_map_skipia_dungeon_boss",208,819200,1049600,870400,1100800),
        MapDef("metin2_map_spiderd",0,51200,486400,128000,563200),
        MapDef("metin2_map_spiderdungeon",104,51200,486400,128000,563200),
        MapDef("metin2_map_spiderdungeon_02",71,665600,435200,768000,537600),
        MapDef("metin2_map_spiderdungeon_02_1",0,563200,435200,665600,537600),
        MapDef("metin2_map_spiderdungeon_03",217,51200,563200,128000,640000),
        MapDef("metin2_map_spiderdungeon_03_old",0,563200,435200,665600,537600),
        MapDef("metin2_map_sungzi",114,921600,0,972800,51200),
        MapDef("metin2_map_sungzi_desert_01",125,1228800,0,1331200,102400),
        MapDef("metin2_map_sungzi_desert_hill_01",126,1228800,102400,1280000,204800),
        MapDef("metin2_map_sungzi_desert_hill_02",127,1228800,204800,1280000,307200),
        MapDef("metin2_map_sungzi_desert_hill_03",128,1228800,307200,1280000,409600),
        MapDef("metin2_map_sungzi_flame_hill_01",118,1126400,102400,1177600,204800),
        MapDef("metin2_map_sungzi_flame_hill_02",119,1126400,204800,1177600,307200),
        MapDef("metin2_map_sungzi_flame_hill_03",120,1126400,307200,1177600,409600),
        MapDef("metin2_map_sungzi_flame_pass01",0,1024000,102400,1126400,204800),
        MapDef("metin2_map_sungzi_flame_pass02",0,1024000,204800,1126400,307200),
        MapDef("metin2_map_sungzi_flame_pass03",0,1024000,307200,1126400,409600),
        MapDef("metin2_map_sungzi_milgyo",0,1331200,0,1408000,76800),
        MapDef("metin2_map_sungzi_milgyo_pass_01",0,1280000,102400,1331200,204800),
        MapDef("metin2_map_sungzi_milgyo_pass_02",0,1280000,204800,1331200,307200),
        MapDef("metin2_map_sungzi_milgyo_pass_03",0,1280000,307200,1331200,409600),
        MapDef("metin2_map_sungzi_snow",121,1152000,0,1228800,76800),
        MapDef("metin2_map_sungzi_snow_pass01",122,1177600,102400,1228800,204800),
        MapDef("metin2_map_sungzi_snow_pass02",123,1177600,204800,1228800,307200),
        MapDef("metin2_map_sungzi_snow_pass03",124,1177600,307200,1228800,409600),
        MapDef("metin2_map_t1",103,0,25600,76800,102400),
        MapDef("metin2_map_t2",105,6400,0,32000,25600),
        MapDef("metin2_map_t3",110,32000,0,57600,25600),
        MapDef("metin2_map_t4",111,57600,0,83200,25600),
        MapDef("metin2_map_trent",67,281600,0,332800,51200),
        MapDef("metin2_map_trent02",68,1049600,0,1126400,76800),
        MapDef("metin2_map_trent02_a",0,921600,1049600,998400,1126400),
        MapDef("metin2_map_trent_a",0,768000,1049600,819200,1100800),
        MapDef("metin2_map_wedding_01",81,819200,0,844800,25600),
        MapDef("natural_map",130,2099200,2662400,2278400,2764800),
        MapDef("plechito_owl_map",132,1024000,430400,1100800,481600)
    )

    /**
     * Trova la mappa alle coordinate (x, y). Se + mappe coprono il punto, vincono
     * prima quelle con indice diverso da 0, poi la piu' piccola (piu' specifica),
     * infine il nome in ordine alfabetico.
     */
    fun at(x: Int, y: Int): MapDef? =
        ALL.filter { it.contains(x, y) }
            .minWithOrNull(compareBy<MapDef> { if (it.index == 0) 1 else 0 }.thenBy { it.larghezza.toLong() * it.altezza }.thenBy { it.name })

    /**
     * Float.toInt truncates toward zero and turns NaN into 0, so 1024000.7f becomes 1024000 and
     * -0.5f becomes 0. A slightly negative coordinate therefore lands on the 0 boundary rather
     * than below it. Values beyond the Int range clamp to Int.MAX_VALUE or Int.MIN_VALUE. nameAt
     * reaches the Int lookup through this overload.
     */
    fun at(x: Float, y: Float): MapDef? = at(x.toInt(), y.toInt())

    /**
     * Exact, case-sensitive comparison; returns the first entry in ALL order with that name, or
     * null when none matches.
     */
    fun byName(name: String): MapDef? = ALL.firstOrNull { it.name == name }
    /**
     * Returns the first entry in list order with that index. Many entries share index 0, so
     * byIndex(0) always gives map_n_snowm_02, the earliest of them, and never any other index-0
     * map. Every non-zero index appears once in the table, so each resolves to a single entry. An
     * index not in the table yields null.
     */
    fun byIndex(index: Int): MapDef? = ALL.firstOrNull { it.index == index }

    /** Nome mappa a (x, y), o "sconosciuta" se fuori dai rettangoli noti. */
    fun nameAt(x: Float, y: Float): String = at(x, y)?.name ?: "sconosciuta"
}
