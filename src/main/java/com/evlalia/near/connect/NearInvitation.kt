/*
 * Invitation holding a random token, device id and expiry instant.
 */
package com.evlalia.near.connect

import java.time.Instant

data class NearInvitation(
    val token: String,
    val deviceId: String,
    val expiresAt: Instant,
)
