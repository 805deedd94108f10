/*
 * Keeps named values encrypted in private SharedPreferences, with one preferences file and one
 * AES-256 Keystore key per namespace. A write turns bytes or UTF-8 text into AES/GCM output, then
 * Base64, then a committed edit, and a read undoes those steps. Writes and removals are
 * synchronized and throw when a commit fails, but reads are not synchronized.
 */
package com.evlalia.near.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.ByteBuffer
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureStorage(
    context: Context,
    namespace: String = "default",
) {
    private val safeNamespace = namespace.also {
        // Only 1 to 40 lowercase letters, digits or hyphens pass, and anything else throws at
        // construction, before the file name and key alias are built.
        require(it.matches(Regex("[a-z0-9-]{1,40}")))
    }
    private val preferences = context.getSharedPreferences("$PREFERENCES-$namespace", Context.MODE_PRIVATE)
    /**
     * The key is created on the first encrypt or decrypt, so building the object or calling
     * contains or keys never reaches the Keystore.
     */
    private val key by lazy { loadOrCreateKey() }

    @Synchronized
    fun putBytes(name: String, value: ByteArray) {
        // A commit that returns false throws IllegalStateException instead of dropping the write
        // unnoticed.
        check(preferences.edit().putString(name, encode(encrypt(value))).commit())
    }

    fun getBytes(name: String): ByteArray? {
        // A missing name returns null without loading the key.
        val encoded = preferences.getString(name, null) ?: return null
        return decrypt(decode(encoded))
    }

    fun putString(name: String, value: String) {
        putBytes(name, value.toByteArray(Charsets.UTF_8))
    }

    fun getString(name: String): String? =
        getBytes(name)?.toString(Charsets.UTF_8)

    fun contains(name: String): Boolean = preferences.contains(name)

    /**
     * An empty prefix matches every stored name.
     */
    fun keys(prefix: String): List<String> =
        preferences.all.keys.filter { it.startsWith(prefix) }.sorted()

    @Synchronized
    fun remove(name: String) {
        check(preferences.edit().remove(name).commit())
    }

    @Synchronized
    fun removeAll(prefix: String) {
        val editor = preferences.edit()
        // All matching names are removed in one edit, so a single commit drops them together.
        keys(prefix).forEach(editor::remove)
        check(editor.commit())
    }

    // Layout: one byte IV length, the IV, then the ciphertext with its GCM tag.
    private fun encrypt(plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val encrypted = cipher.doFinal(plaintext)
        // With a 12-byte IV and a 16-byte tag, a 5-byte value becomes 1 + 12 + 21 = 34 bytes,
        // which is 48 Base64 characters.
        return ByteBuffer.allocate(1 + cipher.iv.size + encrypted.size)
            .put(cipher.iv.size.toByte())
            .put(cipher.iv)
            .put(encrypted)
            .array()
    }

    private fun decrypt(encoded: ByteArray): ByteArray {
        require(encoded.isNotEmpty())
        val buffer = ByteBuffer.wrap(encoded)
        // The mask reads the length byte as unsigned, from 0 to 255.
        val ivLength = buffer.get().toInt() and 0xFF
        // At least one byte must follow the IV.
        require(ivLength in 12..16 && buffer.remaining() > ivLength)
        val iv = ByteArray(ivLength).also(buffer::get)
        val encrypted = ByteArray(buffer.remaining()).also(buffer::get)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // doFinal checks the 128-bit tag and throws if the stored bytes or the key don't match.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        return cipher.doFinal(encrypted)
    }

    private fun loadOrCreateKey(): SecretKey {
        val alias = "$KEY_ALIAS-$safeNamespace"
        val keyStore = KeyStore.getInstance(KEY_STORE).also { it.load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }

        // This runs only when no key exists under the alias, and the new 256-bit key allows only
        // GCM without padding.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private fun encode(value: ByteArray): String =
        Base64.encodeToString(value, Base64.NO_WRAP)

    private fun decode(value: String): ByteArray =
        Base64.decode(value, Base64.NO_WRAP)

    private companion object {
        const val PREFERENCES = "near-secure-v1"
        const val KEY_STORE = "AndroidKeyStore"
        const val KEY_ALIAS = "near-local-state-v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
