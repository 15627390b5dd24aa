package com.bravonor.game.net

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/** Un canale a byte verso un server. */
interface Connection {
    fun write(b: ByteArray)

    /** Legge in [buf] entro [timeoutMs]: i byte letti, 0 allo scadere, <0 se il server ha chiuso. */
    fun read(buf: ByteArray, timeoutMs: Int): Int

    fun close()
}

/** Apre le [Connection]: [SocketConnector] per il TCP vero. */
fun interface Connector {
    fun connect(host: String, port: Int, timeoutMs: Int): Connection
}

/** Il connettore TCP di default. */
object SocketConnector : Connector {
    override fun connect(host: String, port: Int, timeoutMs: Int): Connection {
        val s = Socket()
        s.connect(InetSocketAddress(host, port), timeoutMs)
        s.tcpNoDelay = true
        return SocketConnection(s)
    }
}

/** Una [Connection] su una socket TCP gia' aperta. */
class SocketConnection(private val s: Socket) : Connection {
    private val ingresso = s.getInputStream()
    private val uscita = s.getOutputStream()

    override fun write(b: ByteArray) { uscita.write(b); uscita.flush() }

    override fun read(buf: ByteArray, timeoutMs: Int): Int {
        // soTimeout 0 vorrebbe dire attesa infinita.
        s.soTimeout = timeoutMs.coerceAtLeast(1)
        return try { ingresso.read(buf) } catch (e: SocketTimeoutException) { 0 }
    }

    override fun close() = s.close()
}

/** Il registro della sessione: una riga per evento. */
fun interface SessionLog {
    fun log(msg: String)
}

/** Il server ha risposto fuori protocollo, ha rifiutato o non ha risposto in tempo. */
class ProtocolException(message: String) : IOException(message)
