/*
 * Holds the result of decrypting one packet: who sent it, the plaintext, and whether it was a
 * pre-key message.
 */
package com.evlalia.near.crypto

data class DecryptedPacket(
    val senderDeviceId: String,
    val plaintext: ByteArray,
    val consumedPreKey: Boolean
)
