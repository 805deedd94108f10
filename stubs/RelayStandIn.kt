// Stands in for the Near relay that AzureRelayClient reaches at https://near-api.example/api: a small
// working relay on 127.0.0.1:443 (the build points near-api.example there) that keeps each device's
// registration, prekey bundle and queued envelopes in memory. TLS comes from the key store the app's
// JVM also trusts (javax.net.ssl.trustStore, alias relay).
package com.evlalia.near.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object RelayStandIn {
    /** What GET /v1/android/releases/latest answers; a missing file answers 404. */
    @Volatile
    var releaseFile = File("stubs/releases-latest.json")

    private class Envelope(val ciphertext: String, val createdAt: Instant, val expiresAt: Instant)

    private class Device(val token: String) {
        var bundle: String? = null
        var bundleExpiresAt: Instant = Instant.EPOCH
        val envelopes = LinkedHashMap<String, Envelope>()
    }

    private const val PORT_HOLDER = "com.evlalia.near.stubs.RelayStandIn.server"
    private val DEVICE_PATH = Regex("/v1/devices/([^/]+)/(prekey-bundle|envelopes|acknowledgements)")
    private val devices = HashMap<String, Device>()
    private var server: HttpServer? = null

    /**
     * Binds the port once per JVM. Robolectric loads this object once per sandbox, so the server that
     * holds the port is kept in the JVM's system properties; another sandbox's copy takes it over
     * (with its own, separate devices).
     */
    @Synchronized
    fun start() {
        val properties = System.getProperties()
        if (server != null && properties[PORT_HOLDER] === server) return
        (properties.remove(PORT_HOLDER) as HttpServer?)?.stop(0)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext())
            createContext("/api/") { exchange -> exchange.use(::handle) }
            start()
        }.also { properties[PORT_HOLDER] = it }
    }

    /** Frees the port (requests then fail to connect); the devices stay for the next start(). */
    @Synchronized
    fun stop() {
        server?.let { if (System.getProperties().remove(PORT_HOLDER, it)) it.stop(0) }
        server = null
    }

    /** Ids of the registered devices that hold an unexpired prekey bundle. */
    fun devicesWithBundle(): List<String> = synchronized(devices) {
        val now = Instant.now()
        devices.filterValues { it.bundle != null && it.bundleExpiresAt > now }.keys.toList()
    }

    // The default providers (Conscrypt first under Robolectric): SunJSSE's server side fails there.
    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val token = exchange.requestHeaders.getFirst("x-near-device-token")
        val path = exchange.requestURI.path.removePrefix("/api")
        val (status, reply) = runCatching { answer(exchange.requestMethod, path, token, body) }
            .getOrElse { 400 to null }
        val bytes = reply?.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders["Content-Type"] = "application/json; charset=utf-8"
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1L)
        bytes?.let(exchange.responseBody::write)
    }

    private fun answer(method: String, path: String, token: String?, body: String): Pair<Int, String?> =
        synchronized(devices) {
            val now = Instant.now()
            val match = DEVICE_PATH.matchEntire(path)
            val device = match?.let { devices[it.groupValues[1]] }
            val route = "$method ${match?.groupValues?.get(2) ?: path}"
            when {
                route == "POST /v1/devices" -> register(JSONObject(body))
                route == "POST /v1/envelopes" -> enqueue(JSONObject(body), now)
                route == "GET /v1/android/releases/latest" ->
                    releaseFile.takeIf { it.isFile }?.let { 200 to it.readText() } ?: (404 to null)
                match == null -> 404 to null
                route == "GET prekey-bundle" ->
                    device?.bundle?.takeIf { device.bundleExpiresAt > now }
                        ?.let { 200 to JSONObject().put("bundle", it).toString() } ?: (404 to null)
                device == null || device.token != token -> 401 to null
                route == "PUT prekey-bundle" -> {
                    val json = JSONObject(body)
                    device.bundleExpiresAt = Instant.parse(json.getString("expiresAt"))
                    device.bundle = json.getString("bundle")
                    200 to null
                }
                route == "GET envelopes" -> 200 to JSONArray(
                    device.envelopes.filterValues { it.expiresAt > now }.map { (eventId, envelope) ->
                        JSONObject().put("eventId", eventId).put("ciphertext", envelope.ciphertext)
                            .put("createdAt", envelope.createdAt.toString())
                    },
                ).toString()
                route == "POST acknowledgements" -> {
                    val eventIds = JSONObject(body).getJSONArray("eventIds")
                    (0 until eventIds.length()).forEach { device.envelopes.remove(eventIds.getString(it)) }
                    204 to null
                }
                else -> 404 to null
            }
        }

    private fun register(json: JSONObject): Pair<Int, String?> {
        val deviceId = json.getString("deviceId")
        val token = json.getString("ownerToken")
        val known = devices[deviceId]
        return when {
            known == null -> 201.also { devices[deviceId] = Device(token) } to null
            known.token == token -> 200 to null
            else -> 409 to null
        }
    }

    private fun enqueue(json: JSONObject, now: Instant): Pair<Int, String?> {
        val recipient = devices[json.getString("recipientDeviceId")] ?: return 404 to null
        val envelope = Envelope(json.getString("ciphertext"), now, Instant.parse(json.getString("expiresAt")))
        recipient.envelopes.putIfAbsent(json.getString("eventId"), envelope)
        return 202 to null
    }
}
