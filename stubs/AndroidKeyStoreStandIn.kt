// Stand-in for the device's AndroidKeyStore (the hardware-backed key store of an Android TV box),
// which a plain JVM or Robolectric does not have: a JCA provider named "AndroidKeyStore" that
// offers the KeyStore and the AES KeyGenerator that KeystoreSecretBox calls. Keys live in memory,
// by alias, for the life of the class loader; they are ordinary AES keys, so the platform's
// "AES/GCM/NoPadding" Cipher uses them as the app does.
package app.welcometv.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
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

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private class Entry(val key: SecretKey, val created: Date)

    private val entries = ConcurrentHashMap<String, Entry>()
    private val provider = StandInProvider()

    /**
     * Registers the provider (idempotent). A provider already registered under the same name, such
     * as one left by another class loader, is removed first. It is appended after the platform
     * providers, as on a device, so a plain KeyGenerator.getInstance("AES") still gets the JDK's.
     */
    @JvmStatic
    @Synchronized
    fun register(): Provider {
        val existing = Security.getProvider(NAME)
        if (existing === provider) return provider
        if (existing != null) Security.removeProvider(NAME)
        Security.addProvider(provider)
        return provider
    }

    @JvmStatic
    @Synchronized
    fun unregister() {
        if (Security.getProvider(NAME) === provider) Security.removeProvider(NAME)
    }

    /** Aliases currently held, for tests. */
    fun aliases(): Set<String> = entries.keys.toSet()

    /** Forgets every key, as a wiped key store would. */
    fun clear() = entries.clear()

    private class StandInProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android key store") {
        init {
            putService(object : Service(this, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StoreSpi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesGeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesGeneratorSpi()
            })
        }
    }

    /** The KeyStore view: secret-key entries only, nothing to load from or store to a stream. */
    private class StoreSpi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "$NAME is loaded with load(null)." }
        }

        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {
            require(param == null) { "$NAME is loaded with load(null)." }
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            require(key is SecretKey) { "This stand-in holds secret keys only." }
            entries[alias] = Entry(key, Date())
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Encoded key import is not supported.")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificate entries are not supported.")

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("$NAME cannot be written to a stream.")
    }

    /**
     * AES key generation as on a device: init takes a KeyGenParameterSpec, and generateKey stores
     * the new key under spec.keystoreAlias. The spec is read by reflection, so a spec from another
     * class loader (a different Robolectric sandbox) works too.
     */
    private class AesGeneratorSpi : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("$NAME key generation needs a KeyGenParameterSpec.")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("$NAME key generation needs a KeyGenParameterSpec.")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            require(params != null && params.javaClass.name == "android.security.keystore.KeyGenParameterSpec") {
                "Expected android.security.keystore.KeyGenParameterSpec, got ${params?.javaClass?.name}."
            }
            val name = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            require(name.isNotBlank()) { "KeyGenParameterSpec has no alias." }
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            require(size == -1 || size in setOf(128, 192, 256)) { "Unsupported AES key size $size." }
            alias = name
            bits = if (size == -1) 256 else size
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("KeyGenerator is not initialized.")
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            entries[name] = Entry(key, Date())
            return key
        }
    }
}
