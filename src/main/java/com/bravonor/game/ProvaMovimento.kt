package com.bravonor.game

import com.bravonor.game.net.GameSession
import com.bravonor.game.net.Packets
import com.bravonor.game.net.distanza

/**
 * Prova di movimento.
 *
 * Entriamo in gioco e poi percorriamo un QUADRATO di lato configurabile
 * (30 metri di default), per il numero di giri richiesto; l'ultimo angolo e'
 * il punto di partenza.
 *
 * Durante il cammino non ci limitiamo a mandare "vado qui": leggiamo quello che
 * il server ci manda e ogni secondo riportiamo posizione, correzioni e chi
 * abbiamo intorno.
 *
 * USO:
 *   mvn -o -q compile exec:java -Dexec.mainClass=com.bravonor.game.ProvaMovimento \
 *        -Dexec.args="[--host H] [--slot N] [--lato UNITA] [--giri N] [--attesa S]"
 * con BRAVONOR_USER e BRAVONOR_PASS nell'ambiente.
 *
 * Note sulle opzioni:
 *   --giri N     quanti giri fare (default 1). Con piu' giri il quadrato si
 *                RIPETE sugli stessi angoli.
 *   Ogni tratto ha 30 secondi per arrivare, poi ci si ferma dove si e'.
 */
object ProvaMovimento {

    private const val USO =
        "Uso: mvn -o -q compile exec:java -Dexec.mainClass=com.bravonor.game.ProvaMovimento \\\n" +
            "         -Dexec.args=\"[--host H] [--slot N] [--lato UNITA] [--giri N] [--attesa S]\"\n" +
            "     con BRAVONOR_USER e BRAVONOR_PASS nell'ambiente."

    /**
     * 5000 units is 50 metres at 100 units per metre.
     */
    private const val RAGGIO_VICINI = 5000f

    /** Quanto tempo diamo a un tratto per arrivare, per non restare appesi per sempre. */
    private const val TEMPO_MASSIMO_TRATTO_MS = 30_000L

    @JvmStatic
    fun main(args: Array<String>) {
        val opt = parse(args)
        val user = System.getenv("BRAVONOR_USER")
        val pass = System.getenv("BRAVONOR_PASS")
        if (user.isNullOrBlank() || pass.isNullOrBlank()) {
            println(USO)
            println("Mancano BRAVONOR_USER / BRAVONOR_PASS nell'ambiente.")
            return
        }

        val session = GameSession(log = ::println)
        try {
            println("--- auth ${opt.host}:${opt.authPort} come '$user' ---")
            val auth = session.authenticate(opt.host, opt.authPort, user, pass)

            println("--- gioco ${opt.host}:${opt.gamePort} slot ${opt.slot} ---")
            val entrato = session.enterGame(opt.host, opt.gamePort, user, auth, opt.slot)

            val spawnX = entrato.x
            val spawnY = entrato.y
            println()
            println("IN GIOCO  vid=${entrato.vid}  pos=(${entrato.x},${entrato.y})")
            // Integer division: lato 3050 prints as 30 metres.
            println("Cammino un quadrato di ${opt.lato} unita' (${opt.lato / 100} metri),")
            println("${opt.giri} giri, poi torno al centro.")
            println()

            // Il quadrato: quattro angoli, l'ultimo e' il punto di partenza.
            val lato = opt.lato.toFloat()
            // Corners are fixed relative to the spawn point, so every lap repeats them. With spawn
            // (100,200) and lato 3000: (3100,200), (3100,3200), (100,3200), (100,200).
            val percorso = listOf(
                spawnX + lato to spawnY,
                spawnX + lato to spawnY + lato,
                spawnX to spawnY + lato,
                spawnX to spawnY,
            )

            var pacchetti = 0
            // Starting at 0 makes the first check in the walk loop report at once; after that
            // reports come at most once per second.
            var ultimoReport = 0L

            fun tick() {
                // Only ticks that return something count as received packets.
                if (session.tick() != null) pacchetti++
            }

            // A giri of 0 or less gives an empty range: no walking, only the final wait.
            for (giro in 1..opt.giri) {
                for ((indiceAngolo, angolo) in percorso.withIndex()) {
                    val (dx, dy) = angolo
                    println("[giro $giro] verso l'angolo ${indiceAngolo + 1}: " +
                        "(${dx.toInt()},${dy.toInt()})")
                    session.vaiA(dx, dy)

                    val scadenza = System.currentTimeMillis() + TEMPO_MASSIMO_TRATTO_MS
                    // Busy loop: it ends when the mover stops or the leg deadline passes,
                    // whichever comes first.
                    while (session.mover.inCammino && System.currentTimeMillis() < scadenza) {
                        tick()
                        val ora = System.currentTimeMillis()
                        if (ora - ultimoReport >= 1_000) {
                            ultimoReport = ora
                            report(session, dx, dy)
                        }
                    }
                    // If time ran out we stop explicitly, so the next leg starts from wherever we
                    // are instead of from the unreached corner.
                    if (session.mover.inCammino) {
                        println("  ! non sono arrivato in tempo: mi fermo qui")
                        session.fermati()
                    }
                }
            }

            println()
            println("--- fine cammino ---")
            println("posizione finale dichiarata: " +
                "(${session.mover.x.toInt()},${session.mover.y.toInt()})")
            println("partenza:                    " +
                "(${spawnX.toInt()},${spawnY.toInt()})")
            println("scarto dal punto di partenza: " +
                "${distanza(session.mover.x, session.mover.y, spawnX, spawnY).toInt()} unita'")
            println("correzioni dal server:        ${session.world.correzioniRicevute}")
            println("pacchetti di gioco ricevuti:  $pacchetti")

            if (session.nonRiconosciuti.isNotEmpty()) {
                println()
                println("Pacchetti che ancora non leggiamo (non e' un errore, e' la lista")
                println("di cosa manca alle fasi seguenti):")
                // Only the twelve most frequent unread packet types are listed.
                for ((tipo, quanti) in session.nonRiconosciuti.entries
                    .sortedByDescending { it.value }.take(12)) {
                    println("  0x%02X %-26s %d".format(tipo, Packets.nameOf(tipo), quanti))
                }
            }

            // Resto fermo ad ascoltare il server per attesaFinale secondi.
            println()
            println("Resto fermo ${opt.attesaFinale}s.")
            // The Long multiply keeps large waits from overflowing Int; zero or negative means no
            // wait.
            val fine = System.currentTimeMillis() + opt.attesaFinale * 1000L
            while (System.currentTimeMillis() < fine) tick()
        } catch (e: Exception) {
            println()
            println("FALLITO: ${e.message}")
            e.printStackTrace()
        } finally {
            // Runs on success or failure, including when authentication fails.
            session.close()
        }
    }

    private fun report(session: GameSession, tx: Float, ty: Float) {
        val io = session.mover
        // Excludes ourselves, keeps entities within RAGGIO_VICINI and sorts nearest first; the
        // report prints only the first three.
        val vicini = session.world.snapshot(System.currentTimeMillis())
            .filter { it.vid != session.myVid }
            .filter { distanza(it.x, it.y, io.x, io.y) < RAGGIO_VICINI }
            .sortedBy { distanza(it.x, it.y, io.x, io.y) }
        val inMovimento = vicini.count { it.isMoving }

        println("  dichiarata=(${io.x.toInt()},${io.y.toInt()}) " +
            "mancano ${distanza(io.x, io.y, tx, ty).toInt()}u  " +
            "correzioni=${session.world.correzioniRicevute}  " +
            "intorno=${vicini.size} ($inMovimento in movimento)")

        for (altro in vicini.take(3)) {
            val chi = when {
                altro.isPlayer -> "giocatore"
                altro.isNpc -> "png"
                else -> "mostro"
            }
            val nome = altro.name.ifEmpty { "razza ${altro.race}" }
            val d = distanza(altro.x, altro.y, io.x, io.y).toInt()
            val muove = if (altro.isMoving) " (cammina)" else ""
            println("      $chi $nome a ${d}u$muove")
        }
    }

    private fun parse(args: Array<String>): Opzioni {
        val r = Opzioni()
        var i = 0
        // Arguments are read in flag/value pairs; an unknown flag skips its value too, and a
        // trailing flag with no value is ignored. A non-numeric value makes toInt throw, and since
        // parse runs before the try, that exception leaves main.
        while (i + 1 < args.size) {
            when (args[i]) {
                "--host" -> r.host = args[i + 1]
                "--auth-port" -> r.authPort = args[i + 1].toInt()
                "--game-port" -> r.gamePort = args[i + 1].toInt()
                "--slot" -> r.slot = args[i + 1].toInt()
                "--lato" -> r.lato = args[i + 1].toInt()
                "--giri" -> r.giri = args[i + 1].toInt()
                "--attesa" -> r.attesaFinale = args[i + 1].toInt()
            }
            i += 2
        }
        return r
    }

    private class Opzioni {
        var host = "gameserver.example"
        var authPort = 11000
        var gamePort = 13000
        var slot = 0

        /**
         * Lato del quadrato in unita' di gioco (100 unita' = 1 metro).
         *
         * 3000 = 30 metri.
         */
        var lato = 3000

        /** Quanti giri del quadrato fare: ogni giro RIPERCORRE gli stessi angoli. */
        var giri = 1

        var attesaFinale = 10
    }
}
