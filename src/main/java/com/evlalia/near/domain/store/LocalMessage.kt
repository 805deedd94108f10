/*
 * Offline message record holding an event id, relationship id, body, send time in epoch millis and
 * a delivered flag.
 */
package com.evlalia.near.domain.store

data class LocalMessage(
    val eventId: String,
    val relationshipId: String,
    val body: String,
    val sentAtEpochMillis: Long,
    val delivered: Boolean,
)
