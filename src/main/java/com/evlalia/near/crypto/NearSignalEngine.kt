/*
 * Wraps libsignal so that peers identified by device id strings can build sessions, exchange
 * encrypted packets and compare safety codes, with all keys and sessions kept in one shared
 * SignalProtocolStore. createPreKeyBundle generates and stores fresh keys and encodes their public
 * halves with PreKeyBundleCodec. A peer passes those bytes to establishSession before its first
 * encrypt. Encrypted messages travel inside TransportPacket bytes that name the sender and the
 * Signal message type, and decrypt uses both to pick the session and the parser.
 */
package com.evlalia.near.crypto

import java.security.SecureRandom
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

class NearSignalEngine(
    private val localDeviceId: String,
    private val store: SignalProtocolStore
) {
    /**
     * Every call stores a new set of key records, so repeated calls keep adding keys to the store
     * rather than replacing them.
     */
    fun createPreKeyBundle(): ByteArray = createBundle().let(PreKeyBundleCodec::encode)

    fun establishSession(remoteDeviceId: String, encodedBundle: ByteArray) {
        // SessionBuilder.process checks the bundle's signatures against its identity key, then
        // records a session for this peer in the store.
        SessionBuilder(
            store,
            address(remoteDeviceId)
        ).process(PreKeyBundleCodec.decode(encodedBundle))
    }

    /**
     * Needs a session for this peer in the store, from establishSession or from an earlier
     * decrypted pre-key message, and advances that session's ratchet state on each call.
     */
    fun encrypt(remoteDeviceId: String, plaintext: ByteArray): ByteArray {
        val message = SessionCipher(
            store,
            address(remoteDeviceId)
        ).encrypt(plaintext)

        // The message type goes into the packet so the receiver knows which message class to parse
        // the ciphertext as.
        return TransportPacketCodec.encode(
            TransportPacket(
                senderDeviceId = localDeviceId,
                signalType = message.type,
                ciphertext = message.serialize()
            )
        )
    }

    /**
     * The sender id in the packet, not any outer context, selects which stored session is used.
     */
    fun decrypt(encodedPacket: ByteArray): DecryptedPacket {
        val packet = TransportPacketCodec.decode(encodedPacket)
        val cipher = SessionCipher(
            store,
            address(packet.senderDeviceId)
        )
        val plaintext = when (packet.signalType) {
            // A pre-key message can create the receiver's session and uses the key records that
            // createBundle stored.
            CiphertextMessage.PREKEY_TYPE -> cipher.decrypt(PreKeySignalMessage(packet.ciphertext))
            CiphertextMessage.WHISPER_TYPE -> cipher.decrypt(SignalMessage(packet.ciphertext))
            else -> error("Unsupported Signal message type ${packet.signalType}")
        }
        return DecryptedPacket(
            senderDeviceId = packet.senderDeviceId,
            plaintext = plaintext,
            consumedPreKey = packet.signalType == CiphertextMessage.PREKEY_TYPE
        )
    }

    /**
     * Returns null while no identity key is stored for the peer, that is, before any session
     * exists with it. Both peers must use the same iteration count and version for their codes to
     * match.
     */
    fun safetyCode(remoteDeviceId: String): String? {
        val remoteIdentity = store.getIdentity(address(remoteDeviceId)) ?: return null
        return NumericFingerprintGenerator(FINGERPRINT_ITERATIONS)
            .createFor(
                FINGERPRINT_VERSION,
                localDeviceId.toByteArray(Charsets.UTF_8),
                store.identityKeyPair.publicKey,
                remoteDeviceId.toByteArray(Charsets.UTF_8),
                remoteIdentity
            )
            .displayableFingerprint
            .displayText
    }

    /**
     * Key ids come from nextInt(KEY_ID_LIMIT), so each falls in 0 to 15_999_999. Both signatures
     * are made with the identity private key so the receiver can check them against the identity
     * key in the bundle.
     */
    private fun createBundle(): PreKeyBundle {
        val random = SecureRandom()
        val preKeyId = random.nextInt(KEY_ID_LIMIT)
        val signedPreKeyId = random.nextInt(KEY_ID_LIMIT)
        val kyberPreKeyId = random.nextInt(KEY_ID_LIMIT)

        val oneTimeKeyPair = ECKeyPair.generate()
        val signedKeyPair = ECKeyPair.generate()
        val signedKeySignature = store.identityKeyPair.privateKey
            .calculateSignature(signedKeyPair.publicKey.serialize())

        val kyberKeyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val kyberKeySignature = store.identityKeyPair.privateKey
            .calculateSignature(kyberKeyPair.publicKey.serialize())

        // The private key records are stored before the bundle is returned, so an incoming pre-key
        // message can find them.
        store.storePreKey(preKeyId, PreKeyRecord(preKeyId, oneTimeKeyPair))
        store.storeSignedPreKey(
            signedPreKeyId,
            SignedPreKeyRecord(
                signedPreKeyId,
                System.currentTimeMillis(),
                signedKeyPair,
                signedKeySignature
            )
        )
        store.storeKyberPreKey(
            kyberPreKeyId,
            KyberPreKeyRecord(
                kyberPreKeyId,
                System.currentTimeMillis(),
                kyberKeyPair,
                kyberKeySignature
            )
        )

        return PreKeyBundle(
            store.localRegistrationId,
            DEVICE_ID,
            preKeyId,
            oneTimeKeyPair.publicKey,
            signedPreKeyId,
            signedKeyPair.publicKey,
            signedKeySignature,
            store.identityKeyPair.publicKey,
            kyberPreKeyId,
            kyberKeyPair.publicKey,
            kyberKeySignature
        )
    }

    /**
     * Every peer gets device number 1, so there is at most one session per device id string.
     */
    private fun address(deviceId: String) = SignalProtocolAddress(deviceId, DEVICE_ID)

    private companion object {
        const val DEVICE_ID = 1
        const val KEY_ID_LIMIT = 16_000_000
        const val FINGERPRINT_ITERATIONS = 5_200
        const val FINGERPRINT_VERSION = 1
    }
}
