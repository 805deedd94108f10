/*
 * Exercises the crypto layer's pieces under Robolectric: the prekey bundle and transport packet
 * codecs, the identity, kyber prekey and session rules of SecureSignalProtocolStore, and the
 * sealing done by SecureStorage. Each codec test first round-trips a real value, then corrupts it
 * one way at a time. It expects IllegalArgumentException for bad structure and EOFException for a
 * cut-short input. The store tests call the store directly, with no engine in between.
 */
package com.evlalia.near.crypto

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evlalia.near.security.SecureStorage
import java.io.EOFException
import java.nio.ByteBuffer
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.SessionRecord

@RunWith(RobolectricTestRunner::class)
class SignalStateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The storage name "signal-test" also selects the preferences file
     * "near-secure-v1-signal-test" that tamperedRecordIsRejected edits by hand.
     */
    private val storage = SecureStorage(context, "signal-test")
    private val store = SecureSignalProtocolStore(storage)

    @Test
    fun preKeyBundleRoundTripAndRejects() {
        // The bundle comes from the engine, so the round trip covers every field the codec writes.
        // Re-encoding the decoded bundle must give back the same bytes.
        val encoded = NearSignalEngine("device-a-0123456789", store).createPreKeyBundle()
        assertArrayEquals(encoded, PreKeyBundleCodec.encode(PreKeyBundleCodec.decode(encoded)))
        // A single trailing byte is rejected, not ignored.
        assertThrows(IllegalArgumentException::class.java) { PreKeyBundleCodec.decode(encoded + 0) }
        assertThrows(IllegalArgumentException::class.java) {
            // The first int is the format version; writing 2 there makes decode refuse the bundle.
            PreKeyBundleCodec.decode(encoded.copyOf().also { ByteBuffer.wrap(it).putInt(0, 2) })
        }
        // The first component's length prefix follows version, registration, device and prekey ids.
        assertThrows(IllegalArgumentException::class.java) {
            // Offset 16 lies after four 4-byte ints. A length of 9 * 1024 = 9216 there gives
            // IllegalArgumentException, not EOFException. So decode checks the length against a
            // limit before it can run out of bytes.
            PreKeyBundleCodec.decode(encoded.copyOf().also { ByteBuffer.wrap(it).putInt(16, 9 * 1024) })
        }
        // Dropping the last byte makes the reader run short, which shows up as EOFException.
        assertThrows(EOFException::class.java) { PreKeyBundleCodec.decode(encoded.copyOf(encoded.size - 1)) }
    }

    @Test
    fun transportPacketRoundTripAndRejects() {
        val packet = TransportPacket("device-a-0123456789", 3, byteArrayOf(1, 2, 3))
        val encoded = TransportPacketCodec.encode(packet)
        val decoded = TransportPacketCodec.decode(encoded)
        // The id and signal type are compared as a pair. The ciphertext array is compared by
        // content on the next line.
        assertEquals(packet.senderDeviceId to packet.signalType, decoded.senderDeviceId to decoded.signalType)
        assertArrayEquals(packet.ciphertext, decoded.ciphertext)
        // encode checks its input: a device id as short as "short" or an empty ciphertext is
        // refused.
        assertThrows(IllegalArgumentException::class.java) { TransportPacketCodec.encode(packet.copy(senderDeviceId = "short")) }
        assertThrows(IllegalArgumentException::class.java) { TransportPacketCodec.encode(packet.copy(ciphertext = ByteArray(0))) }
        assertThrows(IllegalArgumentException::class.java) { TransportPacketCodec.decode(encoded + 0) }
        assertThrows(IllegalArgumentException::class.java) {
            TransportPacketCodec.decode(encoded.copyOf().also { ByteBuffer.wrap(it).putInt(0, 2) })
        }
        assertThrows(EOFException::class.java) { TransportPacketCodec.decode(encoded.copyOf(encoded.size - 1)) }
    }

    @Test
    fun identityTrustFollowsTheStoredKey() {
        val address = SignalProtocolAddress("peer", 1)
        val first = IdentityKeyPair.generate().publicKey
        val second = IdentityKeyPair.generate().publicKey
        // With nothing stored for the address, any key is trusted. Once the first key is saved,
        // only that key is trusted. Saving a different key reports REPLACED_EXISTING.
        assertTrue(store.isTrustedIdentity(address, first, IdentityKeyStore.Direction.RECEIVING))
        assertEquals(IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED, store.saveIdentity(address, first))
        assertTrue(store.isTrustedIdentity(address, first, IdentityKeyStore.Direction.SENDING))
        assertFalse(store.isTrustedIdentity(address, second, IdentityKeyStore.Direction.SENDING))
        assertEquals(IdentityKeyStore.IdentityChange.REPLACED_EXISTING, store.saveIdentity(address, second))
    }

    @Test
    fun reusedBaseKeyIsRejected() {
        val baseKey = ECKeyPair.generate().publicKey
        // Use is recorded for the whole triple of the two ids and the base key. The same base key
        // under 3, or a new key under 2, is accepted. Only the repeat of (1, 2, baseKey) throws.
        store.markKyberPreKeyUsed(1, 2, baseKey)
        store.markKyberPreKeyUsed(1, 3, baseKey)
        store.markKyberPreKeyUsed(1, 2, ECKeyPair.generate().publicKey)
        assertThrows(ReusedBaseKeyException::class.java) { store.markKyberPreKeyUsed(1, 2, baseKey) }
    }

    @Test
    fun sessionsAreKeptByName() {
        // "alice.x" and "alic" share a prefix with "alice". They check that lookups and deletes
        // match the whole name, not a prefix.
        listOf("alice" to 1, "alice" to 2, "alice" to 7, "alice.x" to 3, "alic" to 4).forEach { (name, device) ->
            store.storeSession(SignalProtocolAddress(name, device), SessionRecord())
        }
        // Device 1 is left out of getSubDeviceSessions, so only 2 and 7 come back.
        assertEquals(listOf(2, 7), store.getSubDeviceSessions("alice").sorted())
        store.deleteAllSessions("alice")
        assertFalse(store.containsSession(SignalProtocolAddress("alice", 2)))
        assertTrue(store.containsSession(SignalProtocolAddress("alice.x", 3)))
        assertTrue(store.containsSession(SignalProtocolAddress("alic", 4)))
    }

    @Test
    fun tamperedRecordIsRejected() {
        storage.putString("note", "secret")
        // The test reads the raw preferences to reach the sealed bytes that SecureStorage stored
        // as Base64.
        val preferences = context.getSharedPreferences("near-secure-v1-signal-test", Context.MODE_PRIVATE)
        val sealed = android.util.Base64.decode(preferences.getString("note", null), android.util.Base64.NO_WRAP)
        // Flipping the low bit of the last sealed byte must fail authentication, so getString
        // throws instead of returning altered text.
        sealed[sealed.size - 1] = (sealed.last().toInt() xor 1).toByte()
        // commit() writes synchronously, so the following getString reads the tampered value.
        preferences.edit().putString("note", android.util.Base64.encodeToString(sealed, android.util.Base64.NO_WRAP)).commit()
        assertThrows(AEADBadTagException::class.java) { storage.getString("note") }
    }
}
