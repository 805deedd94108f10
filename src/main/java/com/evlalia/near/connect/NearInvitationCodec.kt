package com.evlalia.near.connect

import java.net.URI
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64

object NearInvitationCodec {
    private const val SCHEME = "near"
    private const val HOST = "connect"
    private const val PATH = "/v2"
    private val tokenPattern = Regex("^[A-Za-z0-9_-]{32}$")
    private val deviceIdPattern = Regex("^[A-Za-z0-9_.-]{16,128}$")
    private val random = SecureRandom()

    /**
     * A lifetime of more than 24 hours plus one minute is accepted here, but decode will return
     * Invalid for such an invitation.
     */
    fun create(
        deviceId: String,
        now: Instant = Instant.now(),
        lifetime: Duration = Duration.ofHours(24),
    ): NearInvitation {
        require(!lifetime.isNegative && !lifetime.isZero)
        require(deviceIdPattern.matches(deviceId))
        // 24 random bytes encode to exactly 32 unpadded URL-safe Base64 characters (24 / 3 * 4),
        // so the token matches tokenPattern.
        val bytes = ByteArray(24)
        random.nextBytes(bytes)
        return NearInvitation(
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes),
            deviceId = deviceId,
            expiresAt = now.plus(lifetime),
        )
    }

    /**
     * Expiry is written as whole epoch seconds, so any fraction of a second is dropped.
     */
    fun encode(invitation: NearInvitation): String =
        "$SCHEME://$HOST$PATH?t=${invitation.token}&d=${invitation.deviceId}&e=${invitation.expiresAt.epochSecond}"

    fun decode(payload: String, now: Instant = Instant.now()): InvitationDecodeResult {
        val uri = runCatching { URI(payload.trim()) }.getOrNull()
            ?: return InvitationDecodeResult.Invalid
        if (uri.scheme != SCHEME || uri.host != HOST || uri.path != PATH) {
            return InvitationDecodeResult.Invalid
        }
        val query = uri.rawQuery ?: return InvitationDecodeResult.Invalid
        // Parts with no '=' or an empty name are skipped, and for a repeated name toMap keeps the
        // last value.
        val parameters = query.split("&").mapNotNull { part ->
            val separator = part.indexOf('=')
            if (separator <= 0) null else part.substring(0, separator) to part.substring(separator + 1)
        }.toMap()
        val token = parameters["t"]?.takeIf { tokenPattern.matches(it) }
            ?: return InvitationDecodeResult.Invalid
        val deviceId = parameters["d"]?.takeIf { deviceIdPattern.matches(it) }
            ?: return InvitationDecodeResult.Invalid
        // A number beyond Instant's range makes ofEpochSecond throw, and counts as invalid.
        val expiresAt = parameters["e"]?.toLongOrNull()?.let { runCatching { Instant.ofEpochSecond(it) }.getOrNull() }
            ?: return InvitationDecodeResult.Invalid
        // An expiry exactly equal to now already counts as expired.
        if (!expiresAt.isAfter(now)) return InvitationDecodeResult.Expired
        // Expiries further out than 24 hours plus one minute are rejected.
        if (expiresAt.isAfter(now.plus(Duration.ofHours(24)).plusSeconds(60))) {
            return InvitationDecodeResult.Invalid
        }
        return InvitationDecodeResult.Valid(
            NearInvitation(token, deviceId, expiresAt),
        )
    }
}
