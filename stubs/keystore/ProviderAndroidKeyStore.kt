// Stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore" for the Robolectric host,
// which has none. Keys are plain AES keys kept in memory for the life of the process. Registered by the test
// harness and by the start, so that TokenStore (EncryptedSharedPreferences, MasterKey) runs unchanged.
package com.bravonor.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class ProviderAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", ChiaviInMemoria::class.java.name)
        put("KeyGenerator.AES", GeneratoreAes::class.java.name)
    }

    companion object {
        internal val chiavi = Collections.synchronizedMap(LinkedHashMap<String, SecretKey>())

        fun registra() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(ProviderAndroidKeyStore())
        }
    }
}

class GeneratoreAes : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var caso = SecureRandom()

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("serve un KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
        if (random != null) caso = random
    }

    override fun engineGenerateKey(): SecretKey {
        val s = spec ?: throw IllegalStateException("non inizializzato")
        // Only keySize and keystoreAlias are read from the spec, so purposes, block modes and
        // user-authentication rules are not enforced, unlike the Android Keystore.
        val byte = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also(caso::nextBytes)
        // The key is a plain SecretKeySpec whose getEncoded returns the raw bytes, whereas Android
        // Keystore keys return null there.
        return SecretKeySpec(byte, "AES").also { ProviderAndroidKeyStore.chiavi[s.keystoreAlias] = it }
    }
}

class ChiaviInMemoria : KeyStoreSpi() {
    private val chiavi get() = ProviderAndroidKeyStore.chiavi

    override fun engineGetKey(alias: String, password: CharArray?): Key? = chiavi[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the time of this call, not when the entry was made, unlike the Android Keystore.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (alias in chiavi) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        chiavi[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        chiavi[alias] = SecretKeySpec(key, "AES")
    }
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { chiavi.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(chiavi.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in chiavi
    override fun engineSize() = chiavi.size
    override fun engineIsKeyEntry(alias: String) = alias in chiavi
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}
