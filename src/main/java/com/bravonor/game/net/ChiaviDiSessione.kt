package com.bravonor.game.net

/**
 * Genera la chiave di sessione del client e la cifra con la chiave fissa
 * [ProtocolKeys.CLIENT_KEY_GENERATION].
 *
 * Preleva 4 valori a 32 bit dal generatore (uno per word), li serializza
 * **little-endian** in 16 byte e cifra quei 16 byte con TEA.
 */
fun generateClientKey(lcg: ParkMillerLcg): ClientKey {
    // 4 valori a 32 bit, uno per word, in ordine: key[0..3].
    val keyWords = IntArray(4) { lcg.random() }

    // Li serializza little-endian in un buffer a 16 byte:
    // per ogni dword, 4 byte partendo dal meno significativo.
    val keyBytes = ByteArray(16)
    for (i in keyWords.indices) {
        val v = keyWords[i]
        val off = i * 4
        keyBytes[off] = (v and 0xff).toByte()
        keyBytes[off + 1] = (v ushr 8 and 0xff).toByte()
        keyBytes[off + 2] = (v ushr 16 and 0xff).toByte()
        keyBytes[off + 3] = (v ushr 24 and 0xff).toByte()
    }

    val cipher = Tea.encrypt(keyBytes, ProtocolKeys.CLIENT_KEY_GENERATION)

    return ClientKey(keyWords, keyBytes, cipher)
}

/**
 * Deriva la chiave di invio del server cifrando con TEA la chiave del client
 * con la chiave statica.
 *
 * @param clientKey i 16 byte della chiave del client.
 * @param staticKey la chiave statica, per default [ProtocolKeys.FIXED_SERVER].
 */
fun deriveServerSendKey(clientKey: ByteArray, staticKey: ByteArray = ProtocolKeys.FIXED_SERVER): ByteArray =
    Tea.encrypt(clientKey, staticKey)
