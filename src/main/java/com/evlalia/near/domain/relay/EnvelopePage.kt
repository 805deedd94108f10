/*
 * Holds one page of relay envelopes and a nullable cursor for the following pull.
 */
package com.evlalia.near.domain.relay

data class EnvelopePage(
    val envelopes: List<RelayEnvelope>,
    val nextCursor: String?,
)
