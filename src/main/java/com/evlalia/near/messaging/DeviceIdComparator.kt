package com.evlalia.near.messaging

/**
 * Elements must be NearContact; others throw ClassCastException despite generic T.
 */
internal class DeviceIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as NearContact).deviceId,
        (b as NearContact).deviceId,
    )
}
