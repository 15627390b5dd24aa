/*
 * Runs a command-line check of login and game entry. It reads options from the arguments and
 * credentials from the environment, then uses one GameSession to authenticate and enter the game,
 * in that order, because the authentication result is passed to enterGame. It then polls incoming
 * packets until a deadline, counts them by first byte, prints the counts, and always closes the
 * session.
 */
package com.bravonor.game

import com.bravonor.game.net.GameSession
import com.bravonor.game.net.Packets

/**
 * Prova da riga di comando:
 *  - si autentica con BRAVONOR_USER / BRAVONOR_PASS
 *  - entra in gioco con lo slot scelto
 *  - resta connessa per alcuni secondi e stampa un riepilogo dei pacchetti ricevuti
 */
object ProvaIngresso {

    private val USO = """
        Uso: mvn -o -q compile exec:java -Dexec.mainClass=com.bravonor.game.ProvaIngresso \
             -Dexec.args="[--host H] [--auth-port P] [--game-port P] [--slot N] [--secondi N]"
             con BRAVONOR_USER e BRAVONOR_PASS nell'ambiente.
    """.trimIndent()

    @JvmStatic
    fun main(args: Array<String>) {
        val o = parse(args)
        val user = System.getenv("BRAVONOR_USER")
        val pass = System.getenv("BRAVONOR_PASS")
        // A blank variable counts as missing, so the program stops before any connection is
        // opened.
        if (user.isNullOrBlank() || pass.isNullOrBlank()) {
            println(USO); println("Mancano BRAVONOR_USER / BRAVONOR_PASS nell'ambiente."); return
        }

        val session = GameSession(log = { println(it) })
        try {
            println("--- auth ${o.host}:${o.authPort} come '$user' ---")
            val auth = session.authenticate(o.host, o.authPort, user, pass)

            println("--- gioco ${o.host}:${o.gamePort} slot ${o.slot} ---")
            val game = session.enterGame(o.host, o.gamePort, user, auth, o.slot)

            println()
            println("IN GIOCO  vid=${game.vid}  pos=(${game.x},${game.y})")
            game.slots.forEach { s ->
                println("  slot ${s.index}: '${s.name}' lv${s.level} pos=(${s.x},${s.y}) -> ${s.ip}:${s.port}")
            }
            println()
            println("Resto connesso per ${o.secondi}s. Guarda se il personaggio")
            println("compare online e se qualcuno lo vede nel mondo.")
            println()

            // Conta i pacchetti ricevuti per tipo (primo byte).
            val conteggio = HashMap<Int, Int>()
            // Multiplying by 1000L gives a Long, so a large --secondi value does not overflow Int.
            val fine = System.currentTimeMillis() + o.secondi * 1000L
            while (System.currentTimeMillis() < fine) {
                // A null result is skipped. The key is the first byte masked to 0..255, so a byte
                // read as -1 is counted under 0xFF.
                session.poll(200)?.let { conteggio[it[0].toInt() and 0xFF] = (conteggio[it[0].toInt() and 0xFF] ?: 0) + 1 }
            }

            println("Pacchetti ricevuti, per tipo:")
            // The most frequent packet types are printed first.
            conteggio.entries.sortedByDescending { it.value }.forEach { (op, n) ->
                println("  0x%02X %-24s %d".format(op, Packets.nameOf(op), n))
            }
            println("posizione finale: (${session.myX},${session.myY})")
        } catch (e: Exception) {
            println(); println("FALLITO: ${e.message}"); e.printStackTrace()
        } finally {
            // Runs after both success and failure, so the connections are released either way.
            session.close()
        }
    }

    /**
     * Each field keeps its default when its flag is absent.
     */
    private class Opzioni {
        var host = "server-gioco.example"
        var authPort = 11000
        var gamePort = 13000
        var slot = 0
        var secondi = 60
    }

    private fun parse(args: Array<String>): Opzioni {
        val o = Opzioni(); var i = 0
        // Stops one short of the end, so a flag with no value is ignored. An unknown flag skips
        // itself and the following argument. A non-numeric value makes toInt throw before main's
        // try block.
        while (i < args.size - 1) {
            when (args[i]) {
                "--host" -> { o.host = args[i + 1]; i += 2 }
                "--auth-port" -> { o.authPort = args[i + 1].toInt(); i += 2 }
                "--game-port" -> { o.gamePort = args[i + 1].toInt(); i += 2 }
                "--slot" -> { o.slot = args[i + 1].toInt(); i += 2 }
                "--secondi" -> { o.secondi = args[i + 1].toInt(); i += 2 }
                else -> i += 2
            }
        }
        return o
    }
}
