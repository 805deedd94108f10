/*
 * Pins two relay rules: parseRelayTimestamp turns an ISO-8601 time with Z or an offset into epoch
 * milliseconds, and advanceTo never moves a delivery status backwards.
 */
package com.evlalia.near.messaging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RelayRulesTest {
    @Test
    fun relayTimestampsKeepMilliseconds() {
        // The seven fraction digits are cut, not rounded: .1234567 keeps 123 ms.
        assertEquals(1_700_000_000_123L, parseRelayTimestamp("2023-11-14T22:13:20.1234567Z"))
        assertEquals(1_700_000_000_500L, parseRelayTimestamp("2023-11-14T22:13:20.5+00:00"))
        // 23:13:20 at +01:00 is the same instant as 22:13:20Z, so the offset must be subtracted to
        // give 1_700_000_000_000.
        assertEquals(1_700_000_000_000L, parseRelayTimestamp("2023-11-14T23:13:20.000+01:00"))
        assertEquals(1_700_000_000_000L, parseRelayTimestamp("2023-11-14T22:13:20Z"))
        // A ten-digit fraction fails with IllegalArgumentException instead of being cut to
        // milliseconds.
        assertThrows(IllegalArgumentException::class.java) { parseRelayTimestamp("2023-11-14T22:13:20.1234567890Z") }
    }

    @Test
    fun deliveryStatusOnlyAdvances() {
        assertEquals(MessageDeliveryStatus.DELIVERED, MessageDeliveryStatus.SENT.advanceTo(MessageDeliveryStatus.DELIVERED))
        assertEquals(MessageDeliveryStatus.READ, MessageDeliveryStatus.SENT.advanceTo(MessageDeliveryStatus.READ))
        // A lower target leaves the status unchanged, while a higher one is taken even when it
        // skips DELIVERED, as in the line above.
        assertEquals(MessageDeliveryStatus.READ, MessageDeliveryStatus.READ.advanceTo(MessageDeliveryStatus.DELIVERED))
        assertEquals(MessageDeliveryStatus.DELIVERED, MessageDeliveryStatus.DELIVERED.advanceTo(MessageDeliveryStatus.SENT))
    }
}
