/*
 * Converts a PreKeyBundle to and from a compact byte format. The format is a version int, followed
 * by the bundle's fields in a fixed order. Ints are written directly, and key material is written
 * as length-prefixed components. decode must read the fields in exactly the order encode writes
 * them, and it rejects a bad version, bad lengths or leftover bytes.
 */
package com.evlalia.near.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.PreKeyBundle

internal object PreKeyBundleCodec {
    private const val VERSION = 1
    private const val MAX_COMPONENT_BYTES = 8 * 1024

    fun encode(bundle: PreKeyBundle): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.writeInt(VERSION)
            stream.writeInt(bundle.registrationId)
            stream.writeInt(bundle.deviceId)
            stream.writeInt(bundle.preKeyId)
            // requireNotNull makes a bundle without a one-time pre-key fail with
            // IllegalArgumentException instead of being encoded.
            stream.writeSized(requireNotNull(bundle.preKey).serialize())
            stream.writeInt(bundle.signedPreKeyId)
            stream.writeSized(bundle.signedPreKey.serialize())
            stream.writeSized(bundle.signedPreKeySignature)
            stream.writeSized(bundle.identityKey.serialize())
            stream.writeInt(bundle.kyberPreKeyId)
            stream.writeSized(bundle.kyberPreKey.serialize())
            stream.writeSized(bundle.kyberPreKeySignature)
        }
        return output.toByteArray()
    }

    fun decode(encoded: ByteArray): PreKeyBundle {
        DataInputStream(ByteArrayInputStream(encoded)).use { stream ->
            require(stream.readInt() == VERSION)

            // Constructor argument order mirrors the write order in encode, so swapping any two
            // writes there silently breaks decoding here.
            val bundle = PreKeyBundle(
                stream.readInt(),
                stream.readInt(),
                stream.readInt(),
                ECPublicKey(stream.readSized()),
                stream.readInt(),
                ECPublicKey(stream.readSized()),
                stream.readSized(),
                IdentityKey(stream.readSized()),
                stream.readInt(),
                KEMPublicKey(stream.readSized()),
                stream.readSized()
            )
            // Trailing bytes mean a malformed bundle.
            require(stream.available() == 0)
            return bundle
        }
    }

    // Length-prefixed component, bounded in size.
    private fun DataOutputStream.writeSized(value: ByteArray) {
        // A length prefix is a 4-byte int, so a 33-byte key becomes 37 bytes on the wire.
        require(value.isNotEmpty() && value.size <= MAX_COMPONENT_BYTES)
        writeInt(value.size)
        write(value)
    }

    private fun DataInputStream.readSized(): ByteArray {
        val length = readInt()
        // The length is checked before the array is allocated, so a corrupt prefix such as 0 or
        // 9000 fails fast instead of allocating or reading past the component.
        require(length in 1..MAX_COMPONENT_BYTES)
        return ByteArray(length).also { readFully(it) }
    }
}
