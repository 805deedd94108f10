// Stands in for the device's Android keystore (the "AndroidKeyStore" JCA provider), which Robolectric
// lacks: an in-memory key store and an AES key generator that keeps each key under the
// KeyGenParameterSpec's alias, at its key size. SecureStorage uses it unchanged.
package com.evlalia.near.stubs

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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /**
     * Replaces any earlier stand-in with an empty one. Each Robolectric sandbox has its own
     * KeyGenParameterSpec class, so this runs per sandbox (DeviceApplication does it per application).
     * Like on a device, the provider comes last, so plain KeyGenerator.getInstance("AES") is not served.
     */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
        private val storedKeys = ConcurrentHashMap<String, Key>()

        init {
            putService(object : Service(this, "KeyStore", NAME, KeyStoreStandIn::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = KeyStoreStandIn(storedKeys)
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesKeyGeneratorStandIn::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesKeyGeneratorStandIn(storedKeys)
            })
        }
    }

    private class KeyStoreStandIn(private val keys: MutableMap<String, Key>) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Creation dates are null in this stub, while the Android keystore reports one for each
         * stored entry.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException()
    }

    private class AesKeyGeneratorStandIn(private val keys: MutableMap<String, Key>) : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * The key is a SecretKeySpec whose bytes can be read, unlike an Android keystore key,
         * which gives no encoded form. The spec's purposes, block modes and paddings are ignored
         * here, so this stub allows uses that a device would refuse.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(spec.keySize / 8).also(SecureRandom()::nextBytes), "AES")
                .also { keys[spec.keystoreAlias] = it }
    }
}
