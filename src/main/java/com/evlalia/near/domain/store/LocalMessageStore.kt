package com.evlalia.near.domain.store

/**
 * Owns the offline copy of the user's messages.
 */
interface LocalMessageStore {
    suspend fun append(message: LocalMessage)
    /**
     * Takes only an eventId, so it finds the message without its relationshipId.
     */
    suspend fun markDelivered(eventId: String)
    suspend fun conversation(relationshipId: String): List<LocalMessage>
    suspend fun search(query: String): List<LocalMessage>
}
