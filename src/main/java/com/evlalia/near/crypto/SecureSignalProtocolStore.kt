/*
 * Keeps all libsignal protocol state in SecureStorage as byte or string entries, each under a
 * dotted key made of a fixed prefix plus a numeric id or an encoded address. An address becomes
 * its Base64url-encoded name, a dot and its device id, so all sessions for one name share a key
 * prefix that the listing and bulk-delete methods scan. Constructing the store seeds the local
 * identity and registration id, which every later identity read needs. Only saveIdentity and
 * markKyberPreKeyUsed are synchronized; every other method reads or writes storage directly.
 */
package com.evlalia.near.crypto

import android.util.Base64
import com.evlalia.near.security.SecureStorage
import java.nio.ByteBuffer
import java.util.UUID
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.KeyHelper

/**
 * Small libsignal store facade backed by SecureStorage.
 */
class SecureSignalProtocolStore(
    private val storage: SecureStorage
) : SignalProtocolStore {
    /**
     * On first construction against storage with no identity, this creates a key pair and a
     * registration id, storing the id as 4 big-endian bytes. If an identity already exists, both
     * values are kept as they are.
     */
    init {
        if (!storage.contains(LOCAL_IDENTITY)) {
            storage.putBytes(LOCAL_IDENTITY, IdentityKeyPair.generate().serialize())
            storage.putBytes(
                LOCAL_REGISTRATION_ID,
                ByteBuffer.allocate(4).putInt(KeyHelper.generateRegistrationId(false)).array()
            )
        }
    }

    override fun getIdentityKeyPair(): IdentityKeyPair =
        IdentityKeyPair(readRequired(LOCAL_IDENTITY))

    /**
     * Decodes the 4 bytes written in init, using the same big-endian order that ByteBuffer uses by
     * default.
     */
    override fun getLocalRegistrationId(): Int =
        ByteBuffer.wrap(readRequired(LOCAL_REGISTRATION_ID)).int

    @Synchronized
    override fun saveIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey
    ): IdentityKeyStore.IdentityChange {
        // The previous value is read before it is overwritten so the result can report whether the
        // key changed.
        val key = identityKey(address)
        val previous = storage.getBytes(key)
        storage.putBytes(key, identityKey.serialize())
        return when {
            // The first key seen for an address counts as new, not as a replacement.
            previous == null -> IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
            previous.contentEquals(identityKey.serialize()) -> IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
            else -> IdentityKeyStore.IdentityChange.REPLACED_EXISTING
        }
    }

    /**
     * Trust on first use: an address with no stored key is trusted, and otherwise the stored key
     * must equal the offered one. The direction is not considered.
     */
    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction
    ): Boolean = getIdentity(address)?.equals(identityKey) ?: true

    /**
     * Returns null when no identity has been saved for this address and device.
     */
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        storage.getBytes(identityKey(address))?.let(::IdentityKey)

    /**
     * A missing id is raised as InvalidKeyIdException rather than returning null, because the
     * interface requires a record.
     */
    @Throws(InvalidKeyIdException::class)
    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        PreKeyRecord(storage.getBytes(preKeyKey(preKeyId))
            ?: throw InvalidKeyIdException("Missing prekey $preKeyId"))

    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) {
        storage.putBytes(preKeyKey(preKeyId), record.serialize())
    }

    override fun containsPreKey(preKeyId: Int): Boolean =
        storage.contains(preKeyKey(preKeyId))

    override fun removePreKey(preKeyId: Int) {
        storage.remove(preKeyKey(preKeyId))
    }

    /**
     * Returns a new empty record when nothing is stored, so callers must use containsSession to
     * tell a missing session from an empty one.
     */
    override fun loadSession(address: SignalProtocolAddress): SessionRecord =
        storage.getBytes(sessionKey(address))?.let(::SessionRecord) ?: SessionRecord()

    /**
     * Stops at the first address with no stored session and throws, so no partial list is
     * returned.
     */
    @Throws(NoSessionException::class)
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): MutableList<SessionRecord> =
        addresses.map { address ->
            if (!containsSession(address)) throw NoSessionException(address, "No persisted session")
            loadSession(address)
        }.toMutableList()

    override fun getSubDeviceSessions(name: String): MutableList<Int> {
        // The trailing dot makes the prefix match only this exact encoded name. A key ending ".2"
        // yields 2, a non-numeric suffix is dropped, and DEVICE_ID is left out.
        val prefix = "$SESSION_PREFIX${encodeName(name)}."
        return storage.keys(prefix)
            .mapNotNull { it.removePrefix(prefix).toIntOrNull() }
            .filterNot { it == DEVICE_ID }
            .toMutableList()
    }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
        storage.putBytes(sessionKey(address), record.serialize())
    }

    override fun containsSession(address: SignalProtocolAddress): Boolean =
        storage.contains(sessionKey(address))

    override fun deleteSession(address: SignalProtocolAddress) {
        storage.remove(sessionKey(address))
    }

    override fun deleteAllSessions(name: String) {
        // Uses the same dot-terminated prefix as getSubDeviceSessions, so every device of this
        // name is removed.
        storage.removeAll("$SESSION_PREFIX${encodeName(name)}.")
    }

    @Throws(InvalidKeyIdException::class)
    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        SignedPreKeyRecord(storage.getBytes(signedPreKeyKey(signedPreKeyId))
            ?: throw InvalidKeyIdException("Missing signed prekey $signedPreKeyId"))

    /**
     * Order follows storage.keys, and a key whose bytes are gone by the time it is read is
     * skipped.
     */
    override fun loadSignedPreKeys(): MutableList<SignedPreKeyRecord> =
        records(SIGNED_PREKEY_PREFIX, ::SignedPreKeyRecord).toMutableList()

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) {
        storage.putBytes(signedPreKeyKey(signedPreKeyId), record.serialize())
    }

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean =
        storage.contains(signedPreKeyKey(signedPreKeyId))

    override fun removeSignedPreKey(signedPreKeyId: Int) {
        storage.remove(signedPreKeyKey(signedPreKeyId))
    }

    override fun storeSenderKey(
        sender: SignalProtocolAddress,
        distributionId: UUID,
        record: SenderKeyRecord
    ) {
        storage.putBytes(senderKey(sender, distributionId), record.serialize())
    }

    override fun loadSenderKey(
        sender: SignalProtocolAddress,
        distributionId: UUID
    ): SenderKeyRecord? =
        storage.getBytes(senderKey(sender, distributionId))?.let(::SenderKeyRecord)

    @Throws(InvalidKeyIdException::class)
    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord =
        KyberPreKeyRecord(storage.getBytes(kyberPreKeyKey(kyberPreKeyId))
            ?: throw InvalidKeyIdException("Missing Kyber prekey $kyberPreKeyId"))

    override fun loadKyberPreKeys(): MutableList<KyberPreKeyRecord> =
        records(KYBER_PREKEY_PREFIX, ::KyberPreKeyRecord).toMutableList()

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) {
        storage.putBytes(kyberPreKeyKey(kyberPreKeyId), record.serialize())
    }

    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean =
        storage.contains(kyberPreKeyKey(kyberPreKeyId))

    // Remembers every base key seen for this Kyber/signed prekey pair and rejects repeats.
    @Synchronized
    @Throws(ReusedBaseKeyException::class)
    override fun markKyberPreKeyUsed(
        kyberPreKeyId: Int,
        signedPreKeyId: Int,
        baseKey: ECPublicKey
    ) {
        // The entry is scoped to this exact pair of Kyber and signed prekey ids.
        val key = "$KYBER_BASE_KEY_PREFIX$kyberPreKeyId.$signedPreKeyId"
        val encodedBaseKey = encode(baseKey.serialize())
        // Base keys are stored as one newline-separated string of Base64. NO_WRAP keeps each value
        // on one line, so splitting on newlines recovers them.
        val values = storage.getString(key)?.split('\n')?.filter(String::isNotBlank)?.toMutableSet()
            ?: mutableSetOf()
        // add returns false for a value already in the set, meaning this base key was used before
        // with the same pair.
        if (!values.add(encodedBaseKey)) throw ReusedBaseKeyException()
        // The whole set is rewritten in sorted order on each call, so the stored string does not
        // depend on insertion order.
        storage.putString(key, values.sorted().joinToString("\n"))
    }

    /**
     * Builds one record per stored entry under the prefix, with the record type chosen by the
     * caller's constructor.
     */
    private fun <T> records(
        prefix: String,
        create: (ByteArray) -> T
    ): List<T> = storage.keys(prefix).mapNotNull { key -> storage.getBytes(key) }.map(create)

    /**
     * Throws IllegalStateException when init-created state is absent.
     */
    private fun readRequired(key: String): ByteArray =
        storage.getBytes(key) ?: error("Missing secure libsignal state: $key")

    private fun identityKey(address: SignalProtocolAddress) = "$IDENTITY_PREFIX${addressKey(address)}"
    private fun sessionKey(address: SignalProtocolAddress) = "$SESSION_PREFIX${addressKey(address)}"
    private fun senderKey(address: SignalProtocolAddress, distributionId: UUID) =
        "$SENDER_KEY_PREFIX${addressKey(address)}.$distributionId"
    /**
     * Name encoding produces no dots, so the last dot always separates the name from the device
     * id.
     */
    private fun addressKey(address: SignalProtocolAddress) =
        "${encodeName(address.name)}.${address.deviceId}"
    private fun preKeyKey(id: Int) = "$PREKEY_PREFIX$id"
    private fun signedPreKeyKey(id: Int) = "$SIGNED_PREKEY_PREFIX$id"
    private fun kyberPreKeyKey(id: Int) = "$KYBER_PREKEY_PREFIX$id"

    companion object {
        /**
         * The local device's own id, which getSubDeviceSessions excludes.
         */
        const val DEVICE_ID = 1
        private const val ROOT = "signal."
        private const val LOCAL_IDENTITY = "${ROOT}local.identity"
        private const val LOCAL_REGISTRATION_ID = "${ROOT}local.registration"
        private const val PREKEY_PREFIX = "${ROOT}prekey."
        private const val SIGNED_PREKEY_PREFIX = "${ROOT}signed-prekey."
        private const val KYBER_PREKEY_PREFIX = "${ROOT}kyber-prekey."
        private const val SESSION_PREFIX = "${ROOT}session."
        private const val IDENTITY_PREFIX = "${ROOT}identity."
        private const val SENDER_KEY_PREFIX = "${ROOT}sender-key."
        private const val KYBER_BASE_KEY_PREFIX = "${ROOT}kyber-base-key."

        /**
         * URL-safe Base64 without padding or line breaks gives a single-line key segment made only
         * of letters, digits, '-' and '_'.
         */
        private fun encodeName(value: String) =
            Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        /**
         * Standard single-line Base64, used only for base keys kept in markKyberPreKeyUsed.
         */
        private fun encode(value: ByteArray) =
            Base64.encodeToString(value, Base64.NO_WRAP)
    }
}
