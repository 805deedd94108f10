/*
 * Turns a TransportPacket into a length-prefixed byte array and parses it back, checking each
 * length against fixed bounds. decode reads the fields in exactly the order encode writes them, so
 * the two must change together.
 */
package com.evlalia.near.crypto

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

object TransportPacketCodec {
    private const val VERSION = 1
    /**
     * 31 * 1024 = 31744 bytes, and decode applies the same bound.
     */
    private const val MAX_CIPHERTEXT_BYTES = 31 * 1024
    private const val MAX_DEVICE_ID_BYTES = 128

    @Throws(IOException::class)
    fun encode(packet: TransportPacket): ByteArray {
        val deviceId = packet.senderDeviceId.toByteArray(Charsets.UTF_8)
        // The bounds count UTF-8 bytes, not characters, so a multibyte identifier reaches the
        // limit sooner.
        require(16 <= deviceId.size && deviceId.size <= MAX_DEVICE_ID_BYTES)
        require(packet.ciphertext.isNotEmpty() && packet.ciphertext.size <= MAX_CIPHERTEXT_BYTES)

        // The output is four 4-byte big-endian ints plus both payloads. For example, a 20-byte id
        // and a 100-byte ciphertext give 136 bytes.
        return ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeInt(VERSION)
                output.writeInt(deviceId.size)
                output.write(deviceId)
                output.writeInt(packet.signalType)
                output.writeInt(packet.ciphertext.size)
                output.write(packet.ciphertext)
            }
        }.toByteArray()
    }

    @Throws(IOException::class)
    fun decode(encoded: ByteArray): TransportPacket {
        DataInputStream(ByteArrayInputStream(encoded)).use { input ->
            require(input.readInt() == VERSION)
            val deviceIdLength = input.readInt()
            require(16 <= deviceIdLength && deviceIdLength <= MAX_DEVICE_ID_BYTES)
            val deviceId = ByteArray(deviceIdLength).also(input::readFully).toString(Charsets.UTF_8)
            val signalType = input.readInt()
            val ciphertextLength = input.readInt()
            require(ciphertextLength in 1..MAX_CIPHERTEXT_BYTES)
            val ciphertext = ByteArray(ciphertextLength).also(input::readFully)
            // Rejects trailing bytes. Input that is too short fails earlier, in readInt or
            // readFully, with an EOFException.
            require(input.available() == 0)
            return TransportPacket(deviceId, signalType, ciphertext)
        }
    }
}
