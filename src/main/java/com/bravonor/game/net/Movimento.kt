package com.bravonor.game.net

import kotlin.math.atan2
import kotlin.math.hypot

/** Distanza in unita' di gioco tra due punti. */
fun distanza(x1: Float, y1: Float, x2: Float, y2: Float): Float = hypot(x2 - x1, y2 - y1)

/** L'orologio del client, allineato a quello del server. */
class ClientClock {
    private var scarto = 0L

    /** Allinea l'orologio al tempo [serverMs] del server. */
    fun sync(serverMs: Long) { scarto = serverMs - System.currentTimeMillis() }

    /** Il tempo del server (u32) all'istante locale [nowMs]. */
    fun tempo(nowMs: Long): Int = (nowMs + scarto).toInt()
}

/**
 * Il movimento locale del mio personaggio: cammina in linea retta a [VELOCITA] e restituisce i pacchetti MOVE
 * da mandare (0x01: funzione u8, rotazione/5 u8, x i32, y i32, tempo u32): FUNC_MOVE verso la meta alla partenza,
 * FUNC_WAIT sul posto all'arrivo o allo stop.
 */
class LocalMover(private val clock: ClientClock) {
    var x = 0f; private set
    var y = 0f; private set
    /** In gradi, come la rotazione delle entita'. */
    var rotazione = 0f; private set
    var destX = 0f; private set
    var destY = 0f; private set
    var inCammino = false; private set

    private var daX = 0f
    private var daY = 0f
    private var partenza = 0L
    private var durata = 1L

    fun inizializza(x: Int, y: Int, nowMs: Long) = correggi(x, y, nowMs)

    /** Il server mi mette in (x,y): la camminata in corso finisce li'. */
    fun correggi(x: Int, y: Int, nowMs: Long) {
        this.x = x.toFloat(); this.y = y.toFloat()
        destX = this.x; destY = this.y
        inCammino = false
    }

    /** Parte verso (x,y); null se ci sono gia'. */
    fun vaiA(x: Float, y: Float, nowMs: Long): ByteArray? {
        update(nowMs)
        val d = distanza(this.x, this.y, x, y)
        if (d < 1f) return null
        daX = this.x; daY = this.y; destX = x; destY = y
        partenza = nowMs
        durata = (d * 1000 / VELOCITA).toLong().coerceAtLeast(1)
        rotazione = ((Math.toDegrees(atan2((x - daX).toDouble(), (y - daY).toDouble())) + 360) % 360).toFloat()
        inCammino = true
        return pacchetto(FUNC_MOVE, x, y, nowMs)
    }

    /** Avanza la camminata; all'arrivo restituisce il pacchetto di sosta. */
    fun update(nowMs: Long): ByteArray? {
        if (!inCammino) return null
        val t = ((nowMs - partenza).toFloat() / durata).coerceIn(0f, 1f)
        x = daX + (destX - daX) * t
        y = daY + (destY - daY) * t
        if (t < 1f) return null
        inCammino = false
        return pacchetto(FUNC_WAIT, x, y, nowMs)
    }

    /** Si ferma dove e' arrivato. */
    fun fermati(nowMs: Long): ByteArray {
        update(nowMs)
        inCammino = false
        destX = x; destY = y
        return pacchetto(FUNC_WAIT, x, y, nowMs)
    }

    private fun pacchetto(func: Int, px: Float, py: Float, nowMs: Long) = PacketBuilder(0x01)
        .u8(func).u8((rotazione / 5).toInt()).u32(px.toInt()).u32(py.toInt()).u32(clock.tempo(nowMs)).build()

    companion object {
        /** Unita' al secondo. */
        const val VELOCITA = 500f
        const val FUNC_WAIT = 0
        const val FUNC_MOVE = 1
    }
}
