/*
 * Ciphertext addressed to a recipient device id, tagged with an event id.
 */
package com.evlalia.near.domain.relay

data class OutboundEnvelope(
    val eventId: String,
    val recipientDeviceId: String,
    val ciphertext: ByteArray,
)
