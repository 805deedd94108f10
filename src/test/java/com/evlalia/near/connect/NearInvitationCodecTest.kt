/*
 * Checks the invitation codec against a fixed clock. payload() builds a real invitation and
 * changes only its expiry, so each case tests one rule. The first test walks the expiry edges and
 * the upper bound. The second breaks one part of a good payload at a time and expects Invalid for
 * each.
 */
package com.evlalia.near.connect

import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NearInvitationCodecTest {
    private val now = Instant.ofEpochSecond(1_800_000_000)
    private val deviceId = "device-0123456789abcdef"

    /**
     * Takes create()'s invitation and replaces only expiresAt, so every other field stays as
     * create produced it.
     */
    private fun payload(expiresAt: Instant) =
        NearInvitationCodec.encode(NearInvitationCodec.create(deviceId, now).copy(expiresAt = expiresAt))

    @Test
    fun expiryEdgeAndTwentyFourHourBound() {
        val invitation = NearInvitationCodec.create(deviceId, now)
        assertEquals(
            InvitationDecodeResult.Valid(invitation),
            NearInvitationCodec.decode(NearInvitationCodec.encode(invitation), now),
        )
        // An expiry equal to now already counts as Expired, not Valid.
        assertEquals(InvitationDecodeResult.Expired, NearInvitationCodec.decode(payload(now), now))
        assertEquals(InvitationDecodeResult.Expired, NearInvitationCodec.decode(payload(now.minusSeconds(1)), now))
        // The latest accepted expiry is now plus 24 hours plus 60 seconds. One second more decodes
        // as Invalid rather than Expired.
        val limit = now.plus(Duration.ofHours(24)).plusSeconds(60)
        assertEquals(deviceId, (NearInvitationCodec.decode(payload(limit), now) as InvitationDecodeResult.Valid).invitation.deviceId)
        assertEquals(InvitationDecodeResult.Invalid, NearInvitationCodec.decode(payload(limit.plusSeconds(1)), now))
        assertThrows(IllegalArgumentException::class.java) { NearInvitationCodec.create(deviceId, now, Duration.ZERO) }
        assertThrows(IllegalArgumentException::class.java) { NearInvitationCodec.create("short", now) }
    }

    @Test
    fun malformedPartsAreInvalid() {
        val good = payload(now.plusSeconds(600))
        // The token is the text between "t=" and the next '&', so the cases below can shorten it
        // or swap its last character for a percent-encoded '!'.
        val token = good.substringAfter("t=").substringBefore('&')
        // Each entry breaks one thing: the scheme, the host, the version, the token's length or
        // characters, the device id, a non-numeric or Long.MAX_VALUE expiry, a missing expiry, a
        // missing query, or the whole string. The entry itself is the assertion message.
        listOf(
            good.replace("near://", "https://"),
            good.replace("//connect/", "//join/"),
            good.replace("/v2?", "/v1?"),
            good.replace("t=$token", "t=${token.drop(1)}"),
            good.replace("t=$token", "t=${token.dropLast(1)}%21"),
            good.replace("d=$deviceId", "d=short"),
            good.replace("&e=", "&e=soon"),
            good.substringBefore("&e=") + "&e=${Long.MAX_VALUE}",
            good.substringBefore("&e="),
            good.substringBefore('?'),
            "not a uri at all",
        ).forEach { assertEquals(it, InvitationDecodeResult.Invalid, NearInvitationCodec.decode(it, now)) }
    }
}
