package com.bravonor.game.world

/**
 * Un'entità del mondo visibile dal client: giocatore, NPC o mostro.
 * Gli NPC hanno race >= MIN_NPC_RACE.
 *
 * La posizione è interpolata: ogni MOVE porta `duration` (ms per coprire quel
 * tratto) e l'istante locale in cui il movimento è iniziato.
 *
 * `func` esprime l'intento sulla destinazione (MOVE/ATTACK/COMBO).
 */
class Entity(val vid: Int) {
    // coordinate di rendering
    var curX = 0f; private set
    var curY = 0f; private set

    // traiettoria del movimento corrente (vuota se fermo)
    private var srcX = 0f; private var srcY = 0f
    var dstX = 0f; private set
    var dstY = 0f; private set
    private var durationMs = 0L
    private var clientSrcTimeMs = 0L

    var race = 0
    var name: String = ""
    var level = 0
    var empire = 0
    var guildId = 0
    var func = 0; private set
    var rotation = 0f
    var colpi = 0; private set   // colpi contati durante gli attacchi
    private var colpoAllArrivo = false  // colpo da contare all'arrivo a destinazione
    var moveSpeed = 0
    var attackSpeed = 0
    // alignment (karma)
    var alignment = 0
    var partArmor = 0; var partWeapon = 0; var partHair = 0

    fun snapTo(x: Float, y: Float) {
        curX = x; curY = y
        srcX = x; srcY = y; dstX = x; dstY = y
        durationMs = 0; clientSrcTimeMs = 0
    }

    /** Registra un movimento verso (x,y) che durerà [durationMs] dall'istante [nowMs]. */
    fun moveTo(x: Float, y: Float, durationMs: Long, func: Int, rotation: Float, nowMs: Long) {
        // Runs first so the distance check and the new source start from the interpolated
        // position, and any hit pending from the previous move is counted before a new one is
        // armed.
        updatePosition(nowMs) // fissa la posizione corrente come nuovo punto di partenza
        this.func = func
        this.rotation = rotation

        // Un attacco entro PORTATA_COLPO conta subito come colpo;
        // altrimenti il colpo si conta all'arrivo a destinazione.
        if (func == Func.ATTACK || func == Func.COMBO) {
            // Squared distances avoid a square root: a target at (30,40) gives 2500, not below
            // 50², so it counts on arrival.
            val ddx = x - curX; val ddy = y - curY; val dist2 = ddx * ddx + ddy * ddy
            if (dist2 < PORTATA_COLPO * PORTATA_COLPO) colpi++
            else colpoAllArrivo = true
        }
        // A non-positive duration jumps straight to the destination, where a hit armed for arrival counts.
        if (durationMs <= 0) { if (colpoAllArrivo) { colpoAllArrivo = false; colpi++ }; snapTo(x, y); return }

        srcX = curX; srcY = curY
        dstX = x; dstY = y
        this.durationMs = durationMs
        clientSrcTimeMs = nowMs
    }

    /** Ricalcola le coordinate interpolate per l'istante [nowMs]. */
    fun updatePosition(nowMs: Long) {
        if (durationMs <= 0) { curX = dstX; curY = dstY; return }
        val elapsed = nowMs - clientSrcTimeMs
        if (elapsed >= durationMs) {
            curX = dstX; curY = dstY
            // movimento finito: conta il colpo armato in moveTo
            if (colpoAllArrivo) { colpoAllArrivo = false; colpi++ }
        } else {
            // t stays below 1 here, e.g. 250 of 1000 ms from x 0 to 100 gives x 25.
            val t = elapsed.toFloat() / durationMs.toFloat()
            curX = srcX + (dstX - srcX) * t
            curY = srcY + (dstY - srcY) * t
        }
    }

    /**
     * Ranges: 0..8 player, 9..8999 monster, 9000 and up NPC; negative race matches none.
     */
    val isPlayer: Boolean get() = race in 0..MAX_PLAYER_RACE  // <9 = giocabili
    val isNpc: Boolean get() = race >= MIN_NPC_RACE
    val isMonster: Boolean get() = race > MAX_PLAYER_RACE && race < MIN_NPC_RACE

    /**
     * durationMs stays set after arrival, so position equality decides.
     */
    val isMoving: Boolean get() = durationMs > 0 && (curX != dstX || curY != dstY)

    override fun toString(): String {
        val tag = if (name.isNotEmpty()) "'$name' " else ""
        return "vid=$vid $tag" +
            "race=$race pos=(${curX.toInt()},${curY.toInt()})" +
            if (isMoving) " -> (${dstX.toInt()},${dstY.toInt()})" else ""
    }

    companion object {
        const val MAX_PLAYER_RACE = 8     // <9 = giocabili
        const val MIN_NPC_RACE = 9000
        private const val PORTATA_COLPO = 50f  // a questa distanza è corpo a corpo
    }
}
