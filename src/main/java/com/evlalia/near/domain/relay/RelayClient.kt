/*
 * Declares relay calls that publish pre-key bundles, send envelopes, pull pages after a cursor and
 * acknowledge envelope ids per device.
 */
package com.evlalia.near.domain.relay

interface RelayClient {
    suspend fun publishPreKeyBundle(deviceId: String, bundle: ByteArray)
    suspend fun sendEnvelope(envelope: OutboundEnvelope)
    suspend fun pullEnvelopes(deviceId: String, afterCursor: String?): EnvelopePage
    suspend fun acknowledge(deviceId: String, envelopeIds: List<String>)
}
