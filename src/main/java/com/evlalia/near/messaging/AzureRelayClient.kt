package com.evlalia.near.messaging

import java.time.Instant

import kotlin.text.Regex
import kotlin.text.padEnd
import kotlin.text.take

private val FRACTIONAL_TIMESTAMP = Regex("^(.*\\.)(\\d+)(Z|[+-]\\d{2}:\\d{2})$")
private const val MILLISECOND_DIGITS = 3
private const val MAX_FRACTION_DIGITS = 9

/**
 * Truncates the fraction to milliseconds: .1234567 becomes .123 and .5 becomes .500; more than
 * nine digits is rejected.
 */
internal fun parseRelayTimestamp(value: String): Long {
    val match = FRACTIONAL_TIMESTAMP.matchEntire(value) ?: return Instant.parse(value).toEpochMilli()
    val fraction = match.groupValues[2]
    require(fraction.length <= MAX_FRACTION_DIGITS) { "Relay timestamp has excessive precision" }
    // Zero offsets become Z before Instant.parse.
    val offset = match.groupValues[3].let { if (it == "+00:00" || it == "-00:00") "Z" else it }
    val milliseconds = fraction.padEnd(MILLISECOND_DIGITS, '0').take(MILLISECOND_DIGITS)
    return Instant.parse("${match.groupValues[1]}$milliseconds$offset").toEpochMilli()
}
