// Stand-in for Android Keystore: Robolectric has no "AndroidKeyStore" provider. This plain JCA
// provider of that name keeps AES keys in memory: a KeyStore and a KeyGenerator that takes a
// KeyGenParameterSpec. The start and the tests register it before MainActivity is created.
package stubs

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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class KeystoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
        override fun engineContainsAlias(alias: String) = alias in stored
        override fun engineAliases() = Collections.enumeration(stored.keys.toList())
        override fun engineSize() = stored.size
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineIsKeyEntry(alias: String) = alias in stored
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the KeyGenerator.")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the KeyGenerator.")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("No certificates here.")
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom) =
            throw IllegalStateException("Android Keystore needs a KeyGenParameterSpec.")
        override fun engineInit(keysize: Int, random: SecureRandom) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("Not a KeyGenParameterSpec.")
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialised." }
            val bits = if (spec.keySize > 0) spec.keySize else 256
            // Here the key is a plain SecretKeySpec whose getEncoded returns its raw bytes, and
            // the spec's purposes, block modes and paddings are ignored. Real Android Keystore
            // keys never expose their bytes, and they can only be used as their spec allows.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            stored[spec.keystoreAlias] = key
            return key
        }
    }

    companion object {
        private val stored = Collections.synchronizedMap(LinkedHashMap<String, SecretKey>())

        /** Registers a fresh provider (and so an empty key store), replacing an earlier one. */
        fun register() {
            Security.removeProvider("AndroidKeyStore")
            stored.clear()
            Security.addProvider(KeystoreStandIn())
        }
    }
}
