/*
 * Immutable snapshot published by NearMessagingRepository; its defaults describe a not-ready state
 * with no contacts, messages, version result or error.
 */
package com.evlalia.near.messaging

data class NearMessagingState(
    val ready: Boolean = false,
    val syncing: Boolean = false,
    val contacts: List<NearContact> = emptyList(),
    val messages: List<ChatMessage> = emptyList(),
    val notificationsEnabled: Boolean = false,
    val latestAppVersion: LatestAppVersion? = null,
    val versionCheckInProgress: Boolean = false,
    val versionCheckFailed: Boolean = false,
    val error: String? = null,
)
