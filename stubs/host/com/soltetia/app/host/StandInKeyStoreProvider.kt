// Stand-in for the device's AndroidKeyStore: Robolectric has none; software keys held in memory.
// It offers only what KeystoreEncryptedTokenStore calls: KeyStore "AndroidKeyStore" (load, getKey)
// and KeyGenerator "AES" initialised with a KeyGenParameterSpec. Keys are plain AES keys that the
// JDK's own Cipher uses; nothing is written to disk, so keys live as long as the JVM.
package com.soltetia.app.host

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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object StandInKeyStoreProvider {
    private const val NAME = "AndroidKeyStore"

    /** Alias -> key, shared by every KeyStore and KeyGenerator this provider hands out. */
    private val keys = ConcurrentHashMap<String, Key>()

    /** Registers the provider once; later calls (and other Robolectric sandboxes) find it present. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(StandInProvider())
        }
    }

    private class StandInProvider : Provider(NAME, "1.0", "Stand-in AndroidKeyStore (software keys in memory)") {
        init {
            putService(object : Provider.Service(this, "KeyStore", NAME, MemoryKeyStore::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = MemoryKeyStore()
            })
            putService(object : Provider.Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator()
            })
        }
    }

    private class MemoryKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException("stand-in keystore holds only generated keys")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) {
            throw UnsupportedOperationException("stand-in keystore holds no certificates")
        }
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Gives the time of each call, whereas AndroidKeyStore reports when the key entry was
         * created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    }

    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySizeBits = 256
        private var random = SecureRandom()

        // Read by name, not by type: with several Robolectric sandboxes in one JVM the provider may
        // come from another class loader than the caller's KeyGenParameterSpec.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            require(params.javaClass.name == "android.security.keystore.KeyGenParameterSpec") {
                "AndroidKeyStore stand-in expects a KeyGenParameterSpec"
            }
            // Only the alias and key size are read; purposes, block modes, paddings and
            // authentication settings are ignored, so any Cipher mode works, while AndroidKeyStore
            // rejects uses that the spec did not authorise.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (size > 0) keySizeBits = size
            if (random != null) this.random = random
        }

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun engineGenerateKey(): SecretKey {
            val target = checkNotNull(alias) { "KeyGenerator not initialised" }
            val bytes = ByteArray(keySizeBits / 8).also { random.nextBytes(it) }
            // The key's encoded bytes are readable, whereas AndroidKeyStore secret keys return
            // null from getEncoded.
            return SecretKeySpec(bytes, "AES").also { keys[target] = it }
        }
    }
}
