/*
 * Sorts chat messages in ascending order of their sentAt values, using natural comparison.
 */
package com.evlalia.near.messaging

/**
 * Orders messages by sentAt.
 */
internal class SentAtComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(
        a.sentAt,
        b.sentAt,
    )
}
