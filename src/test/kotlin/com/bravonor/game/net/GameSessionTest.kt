/*
 * Drives GameSession over sockets against ServerGioco, loaded from the account file: rejected
 * logins, choosing a character by name or by slot, and walking and attacking being reflected in
 * the world model. Each test gets its own server, closed in @After, and each session is closed
 * with `use`. authenticate must come before enterGame, which receives its result.
 */
package com.bravonor.game.net

import com.bravonor.stubs.gameserver.ServerGioco
import com.bravonor.stubs.gameserver.leggiAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class GameSessionTest {
    /**
     * The test reads the ports back from portaAuth and portaGioco instead of fixing them.
     */
    private val server = ServerGioco(leggiAccount(File("stubs/gameserver/account.txt")), 0, 0).avvia()

    @After fun chiudi() = server.close()

    /**
     * With a null name the character is chosen by slot.
     */
    private fun entra(nome: String? = null, slot: Int = 0, password: String = "segreta"): GameSession {
        val s = GameSession()
        val auth = s.authenticate("127.0.0.1", server.portaAuth, "prova", password)
        s.enterGame("127.0.0.1", server.portaGioco, "prova", auth, slot, nome)
        return s
    }

    /** Gira il loop finche' [fatto] o per 5 secondi. */
    private fun GameSession.finche(fatto: () -> Boolean) {
        // tick() drives the session; the final assert fails if the deadline passed first.
        val fine = System.currentTimeMillis() + 5000
        while (!fatto() && System.currentTimeMillis() < fine) tick()
        assertTrue(fatto())
    }

    @Test fun loginRifiutatoPersonaggioPerNomeEPerSlot() {
        val e = assertThrows(ProtocolException::class.java) { entra(password = "sbagliata") }
        assertTrue(e.message!!.contains("rifiutato"))
        // "BICE" finds the character Bice, so the name lookup ignores case.
        entra(nome = "BICE").use { s ->
            assertEquals("Bice", s.world.entity(s.myVid)?.name)
            assertEquals(ServerGioco.X0 + 100, s.myX)
        }
        entra(slot = 0).use { s ->
            assertEquals("Aldo", s.world.entity(s.myVid)?.name)
            assertEquals(12, s.world.level)
        }
        // A name with no character fails with the same exception as a rejected login.
        assertThrows(ProtocolException::class.java) { entra(nome = "Nessuno") }
    }

    @Test fun movimentoEAttaccoArrivanoAlMondo() = entra().use { s ->
        val meta = s.mover.x + 200
        s.vaiA(meta, s.mover.y)
        // Waits for the mover to stop and for the world's copy of the player to reach the goal, so
        // the two agree.
        s.finche { !s.mover.inCammino && s.world.entity(s.myVid)!!.curX == meta }

        val lupo = s.world.entities.values.first { it.name == "Lupo grigio" }.vid
        s.finche {
            val e = s.world.entity(lupo)!!
            if (!s.mover.inCammino) {
                // Run on each tick while idle: beyond 200 units walk to 100 left of the wolf,
                // otherwise hit it, until a snapshot shows it dead.
                if (distanza(s.mover.x, s.mover.y, e.curX, e.curY) > 200) s.vaiA(e.curX - 100, e.curY) else s.colpisci(lupo)
            }
            s.world.snapshot(System.currentTimeMillis()).any { it.vid == lupo && it.isDead }
        }
        assertTrue(s.world.danni.any { it.vid == lupo && it.valore > 0 })
        // Killing it must then drop yang on the ground.
        s.finche { s.world.oggettiATerra.values.any { it.vnum == ServerGioco.YANG } }
    }
}
