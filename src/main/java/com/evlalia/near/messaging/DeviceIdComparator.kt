/*
 * Sorts contacts in ascending order of their deviceId strings, using natural string comparison.
 */
package com.evlalia.near.messaging

/**
 * Orders contacts by deviceId.
 */
internal class DeviceIdComparator : Comparator<NearContact> {
    override fun compare(a: NearContact, b: NearContact): Int = compareValues(
        a.deviceId,
        b.deviceId,
    )
}
