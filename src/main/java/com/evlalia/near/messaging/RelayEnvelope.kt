/*
 * Carries one relay event: its id, encrypted payload bytes and creation time.
 */
package com.evlalia.near.messaging

data class RelayEnvelope(
    val eventId: String,
    val ciphertext: ByteArray,
    val createdAt: Long,
)
