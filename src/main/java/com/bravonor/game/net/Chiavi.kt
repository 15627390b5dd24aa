package com.bravonor.game.net

/** Generatore "minimal standard" di Park e Miller: seme * 16807 mod (2^31 - 1). */
class ParkMillerLcg(private var seme: Long = Math.floorMod(System.nanoTime(), 2147483646L) + 1) {
    fun random(): Int {
        seme = seme * 16807 % 2147483647
        return seme.toInt()
    }
}

/**
 * La chiave di sessione del client ([generateClientKey]): le 4 parole, i loro 16 byte e i 16 byte cifrati con
 * [ProtocolKeys.CLIENT_KEY_GENERATION].
 */
class ClientKey(val words: IntArray, val bytes: ByteArray, val cipher: ByteArray) {
    /** La chiave con cui il client cifra cio' che manda. */
    val encryptKey: ByteArray get() = cipher

    /** La chiave con cui il server cifra cio' che manda al client. */
    val decryptKey: ByteArray by lazy { deriveServerSendKey(bytes) }
}

/** Esito dell'autenticazione: la chiave di login da ripresentare al game server e la chiave del client. */
class AuthResult(val loginKey: Int, val clientKey: ClientKey)

/** Le chiavi fisse del protocollo (16 byte ciascuna). */
object ProtocolKeys {
    /** Cifra LOGIN3, le risposte dell'auth server e LOGIN2. */
    val DEFAULT_INITIAL: ByteArray = "BravoNor:inizio0".toByteArray()
    val CLIENT_KEY_GENERATION: ByteArray = "BravoNor:client1".toByteArray()
    val FIXED_SERVER: ByteArray = "BravoNor:server2".toByteArray()
}
