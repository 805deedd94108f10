/*
 * Implements MessagingRelay as an HTTPS client over HttpURLConnection and org.json. Each public
 * call switches to Dispatchers.IO, builds a JSON payload and goes through request. request throws
 * on any non-2xx status, and each caller then checks for its own expected success code and parses
 * the body. Binary fields travel as unwrapped Base64 strings. Device-scoped calls send the
 * profile's ownerToken in a header, and the release lookup uses its own base URL.
 */
package com.evlalia.near.messaging

import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Captured groups: everything up to and including the dot, then the fractional digits, then the
 * zone as Z or ±hh:mm.
 */
private val FRACTIONAL_TIMESTAMP = Regex("^(.*\\.)(\\d+)(Z|[+-]\\d{2}:\\d{2})$")
private const val MILLISECOND_DIGITS = 3
private const val MAX_FRACTION_DIGITS = 9

/**
 * Converts a relay ISO-8601 timestamp to epoch millis, rewriting the fractional seconds to exactly
 * three digits. For example, T10:00:00.1234567+00:00 becomes T10:00:00.123Z before parsing.
 */
internal fun parseRelayTimestamp(value: String): Long {
    // A value with no fractional part and zone suffix skips the rewrite and goes straight to
    // Instant.parse.
    val match = FRACTIONAL_TIMESTAMP.matchEntire(value) ?: return Instant.parse(value).toEpochMilli()
    val fraction = match.groupValues[2]
    // A fraction longer than nine digits, which is finer than nanoseconds, fails with
    // IllegalArgumentException.
    require(fraction.length <= MAX_FRACTION_DIGITS) { "Relay timestamp has excessive precision" }
    // A zero offset, written as either +00:00 or -00:00, becomes Z.
    val offset = match.groupValues[3].let { if (it == "+00:00" || it == "-00:00") "Z" else it }
    // Short fractions are padded and long ones are cut, not rounded: "5" becomes "500" and "1239"
    // becomes "123".
    val milliseconds = fraction.padEnd(MILLISECOND_DIGITS, '0').take(MILLISECOND_DIGITS)
    return Instant.parse("${match.groupValues[1]}$milliseconds$offset").toEpochMilli()
}

class AzureRelayClient(
    relayUrl: String,
    releaseUrl: String = relayUrl,
) : MessagingRelay {
    private val relayBaseUrl: String
    private val releaseBaseUrl: String

    /**
     * Trailing slashes are stripped so that paths starting with "/" join cleanly. A URL that is
     * not https makes construction throw IllegalArgumentException.
     */
    init {
        relayBaseUrl = relayUrl.trimEnd('/').also {
            require(it.startsWith("https://"))
        }
        releaseBaseUrl = releaseUrl.trimEnd('/').also {
            require(it.startsWith("https://"))
        }
    }

    override suspend fun register(profile: DeviceProfile): Unit =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("deviceId", profile.deviceId)
                .put("ownerToken", profile.ownerToken)
            // Both 200 and 201 count as success, and any other 2xx status makes check throw
            // IllegalStateException.
            check(request("POST", "/v1/devices", payload).status.let { it == 200 || it == 201 })
        }

    override suspend fun putPreKey(
        profile: DeviceProfile,
        bundle: ByteArray,
    ): Unit =
        withContext(Dispatchers.IO) {
            // The expiry is sent as the UTC instant string that Instant.toString produces.
            val payload = JSONObject()
                .put("bundle", encode(bundle))
                .put(
                    "expiresAt",
                    // Relay entries expire after six days.
                    Instant.now().plusSeconds(518_400L).toString(),
                )
            val response = request(
                "PUT",
                "/v1/devices/${profile.deviceId}/prekey-bundle",
                payload,
                profile.ownerToken,
            )
            check(response.status == 200)
        }

    override suspend fun getPreKey(deviceId: String): ByteArray =
        withContext(Dispatchers.IO) {
            val response = request("GET", "/v1/devices/$deviceId/prekey-bundle")
            // request has already thrown on non-2xx statuses, so this message appears only for a
            // 2xx status other than 200.
            if (response.status != 200) error("Contact is not ready to connect")
            decode(JSONObject(response.body).getString("bundle"))
        }

    override suspend fun enqueue(
        recipientDeviceId: String,
        eventId: String,
        ciphertext: ByteArray,
    ): Unit = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("recipientDeviceId", recipientDeviceId)
            .put("eventId", eventId)
            .put("ciphertext", encode(ciphertext))
            .put("expiresAt", Instant.now().plusSeconds(518_400L).toString())
        // The relay must answer 202 Accepted.
        check(request("POST", "/v1/envelopes", payload).status == 202)
    }

    /**
     * Decodes every queued envelope. A missing field, bad Base64 or a bad timestamp throws and
     * fails the whole list.
     */
    override suspend fun list(profile: DeviceProfile): List<RelayEnvelope> =
        withContext(Dispatchers.IO) {
            val response = request(
                "GET",
                "/v1/devices/${profile.deviceId}/envelopes",
                ownerToken = profile.ownerToken,
            )
            check(response.status == 200)
            val array = JSONArray(response.body)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                RelayEnvelope(
                    eventId = item.getString("eventId"),
                    ciphertext = decode(item.getString("ciphertext")),
                    createdAt = parseRelayTimestamp(item.getString("createdAt")),
                )
            }
        }

    override suspend fun acknowledge(
        profile: DeviceProfile,
        eventIds: List<String>,
    ): Unit =
        withContext(Dispatchers.IO) {
            // An empty list returns without making a network call.
            if (eventIds.isEmpty()) return@withContext
            val payload = JSONObject().put("eventIds", JSONArray(eventIds))
            val response = request(
                "POST",
                "/v1/devices/${profile.deviceId}/acknowledgements",
                payload,
                profile.ownerToken,
            )
            check(response.status == 204)
        }

    /**
     * Sends no token and uses the release base URL. It rejects a response whose platform is not
     * android or whose downloadUrl is not https.
     */
    override suspend fun getLatestAppVersion(): LatestAppVersion =
        withContext(Dispatchers.IO) {
            val response = request(
                "GET",
                "/v1/android/releases/latest",
                requestBaseUrl = releaseBaseUrl,
            )
            check(response.status == 200)
            val data = JSONObject(response.body)
            check(data.getString("platform") == "android")
            LatestAppVersion(
                versionName = data.getString("versionName"),
                versionCode = data.getInt("versionCode"),
                downloadUrl = data.getString("downloadUrl").also {
                    check(it.startsWith("https://"))
                },
            )
        }

    /**
     * Opens one connection per call and disconnects it in finally on every path. The timeouts are
     * 15 s to connect and 30 s to read. The body is read from the input stream on 2xx or from the
     * error stream otherwise; a null error stream gives an empty body. Any non-2xx status then
     * throws IllegalStateException carrying the code, so callers only ever receive 2xx responses.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        ownerToken: String? = null,
        requestBaseUrl: String = relayBaseUrl,
    ): HttpResponse {
        val connection = URL(requestBaseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            if (ownerToken != null) connection.setRequestProperty(DEVICE_TOKEN_HEADER, ownerToken)
            if (body != null) {
                // doOutput is set only when there is a body to write.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.use {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText()
            }.orEmpty()
            if (status !in 200..299) error("Relay request failed with HTTP $status")
            return HttpResponse(status, responseBody)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * NO_WRAP keeps line breaks out of the Base64 text embedded in JSON.
     */
    private fun encode(value: ByteArray): String =
        Base64.encodeToString(value, Base64.NO_WRAP)

    private fun decode(value: String): ByteArray =
        Base64.decode(value, Base64.NO_WRAP)

    private companion object {
        const val DEVICE_TOKEN_HEADER = "x-near-device-token"
    }
}
