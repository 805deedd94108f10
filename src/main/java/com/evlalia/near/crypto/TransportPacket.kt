/*
 * Holds a sender device id, an integer signal type and ciphertext bytes.
 */
package com.evlalia.near.crypto

data class TransportPacket(
    val senderDeviceId: String,
    val signalType: Int,
    val ciphertext: ByteArray
)
