package com.evlalia.near.messaging

/**
 * Elements must be ChatMessage; others throw ClassCastException despite generic T.
 */
internal class SentAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as ChatMessage).sentAt,
        (b as ChatMessage).sentAt,
    )
}
