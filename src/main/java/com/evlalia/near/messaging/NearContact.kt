/*
 * Holds one paired device; displayName is built from the last six characters of its deviceId.
 */
package com.evlalia.near.messaging

data class NearContact(
    val deviceId: String,
    val relationshipId: String,
    val connected: Boolean,
    val safetyCode: String? = null,
    val notificationsEnabled: Boolean = true,
) {
    val displayName: String
        get() = "Near ${deviceId.takeLast(6)}"
}
