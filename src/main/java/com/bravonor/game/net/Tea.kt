/*
 * Encrypts and decrypts byte arrays with TEA, treating each 8-byte block on its own. Both
 * directions turn the 16-byte key into four little-endian words. Each block is read as two
 * little-endian Int words, run through 32 rounds of wrapping Int arithmetic, and written back.
 * encrypt zero-pads its input through pad first, so decrypt returns those trailing zeros too,
 * because the original length is not recorded.
 */
package com.bravonor.game.net

/**
 * Cifratura **TEA** (Tiny Encryption Algorithm).
 *
 *  - **32 round**, con costante `delta = -1640531527` (`0x9E3779B9`), aritmetica
 *    a 32 bit con wrap-around.
 *  - Parole di 32 bit lette e scritte **little-endian**.
 *  - Ogni blocco di 8 byte è cifrato in modo indipendente.
 *  - Padding a zeri fino al multiplo di 8.
 *  - Chiave a 128 bit = 4 parole little-endian.
 */
object Tea {

    const val BLOCK_SIZE = 8
    const val KEY_SIZE = 16
    private const val ROUNDS = 32
    private const val DELTA = -0x61C88647


    fun encrypt(data: ByteArray, key: ByteArray): ByteArray {
        // The key is checked before the empty-input shortcut, so a wrong-size key throws even when
        // data is empty.
        val k = keyToWords(key)
        if (data.isEmpty()) return ByteArray(0)

        // The copy matters because pad returns the caller's own array when its length is already a
        // multiple of 8. Without it, that array would be encrypted in place.
        val out = pad(data).copyOf()

        var offset = 0
        while (offset < out.size) {
            var v0 = readUIntLe(out, offset)
            var v1 = readUIntLe(out, offset + 4)

            var sum = 0
            repeat(ROUNDS) {
                // sum and 3 picks the key word here, while the v1 step uses bits 11 to 12 of sum.
                v0 += (((v1 shl 4) xor (v1 ushr 5)) + v1) xor (k[sum and 3] + sum)
                sum += DELTA
                v1 += (((v0 shl 4) xor (v0 ushr 5)) + v0) xor (k[(sum ushr 11) and 3] + sum)
            }

            writeUIntLe(out, offset, v0)
            writeUIntLe(out, offset + 4, v1)
            offset += BLOCK_SIZE
        }
        return out
    }

    fun decrypt(data: ByteArray, key: ByteArray): ByteArray {
        val k = keyToWords(key)
        if (data.isEmpty()) return ByteArray(0)
        require(data.size % BLOCK_SIZE == 0) {
            "Il testo cifrato (${data.size} byte) non e' multiplo di 8"
        }

        val out = ByteArray(data.size)

        var offset = 0
        while (offset < data.size) {
            var v0 = readUIntLe(data, offset)
            var v1 = readUIntLe(data, offset + 4)

            // sum starts at the wrapped value encryption reaches after 32 rounds. Each round then
            // undoes the encrypt steps in reverse order.
            var sum = DELTA * ROUNDS
            repeat(ROUNDS) {
                v1 -= (((v0 shl 4) xor (v0 ushr 5)) + v0) xor (k[(sum ushr 11) and 3] + sum)
                sum -= DELTA
                v0 -= (((v1 shl 4) xor (v1 ushr 5)) + v1) xor (k[sum and 3] + sum)
            }

            writeUIntLe(out, offset, v0)
            writeUIntLe(out, offset + 4, v1)
            offset += BLOCK_SIZE
        }
        return out
    }

    fun pad(data: ByteArray): ByteArray {
        val remainder = data.size % BLOCK_SIZE
        if (remainder == 0) return data
        // For 13 bytes the remainder is 5, so the copy has length 16, with three zero bytes
        // appended.
        return data.copyOf(data.size + (BLOCK_SIZE - remainder))
    }

    private fun keyToWords(key: ByteArray): IntArray {
        require(key.size == KEY_SIZE) { "La chiave TEA deve essere di $KEY_SIZE byte, non ${key.size}" }
        // The words come from key bytes 0, 4, 8 and 12.
        return IntArray(KEY_SIZE / 4) { readUIntLe(key, it * 4) }
    }

    /** `uint32` little-endian a `offset`, come salvato in un `Int`. */
    private fun readUIntLe(b: ByteArray, offset: Int): Int =
        (b[offset].toInt() and 0xFF) or
            ((b[offset + 1].toInt() and 0xFF) shl 8) or
            ((b[offset + 2].toInt() and 0xFF) shl 16) or
            ((b[offset + 3].toInt() and 0xFF) shl 24)

    /** Scrive `v` come `uint32` little-endian a `offset`. */
    private fun writeUIntLe(b: ByteArray, offset: Int, v: Int) {
        // toByte keeps only the low 8 bits of each shifted value.
        b[offset] = v.toByte()
        b[offset + 1] = (v ushr 8).toByte()
        b[offset + 2] = (v ushr 16).toByte()
        b[offset + 3] = (v ushr 24).toByte()
    }
}
