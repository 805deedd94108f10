/*
 * An inbound envelope with its event id, ciphertext and receipt time in epoch milliseconds.
 */
package com.evlalia.near.domain.relay

data class RelayEnvelope(
    val eventId: String,
    val ciphertext: ByteArray,
    val receivedAtEpochMillis: Long,
)
