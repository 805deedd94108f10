package com.evlalia.near.messaging

/**
 * Relay API boundary:
 * 1. register(profile) to register this install;
 * 2. putPreKey(...) to publish this install's pre-key bundle;
 * 3. getPreKey(peerId) to fetch that peer's pre-key;
 * 4. enqueue(recipient, eventId, ciphertext) for encrypted messages;
 * 5. list(...) to read queued envelopes;
 * 6. acknowledge(...) to confirm received events.
 * Optional:
 * 7. getLatestAppVersion() to read {versionName, versionCode, downloadUrl}.
 */
interface MessagingRelay {
    suspend fun register(profile: DeviceProfile)
    suspend fun putPreKey(profile: DeviceProfile, bundle: ByteArray)
    /**
     * Looks up a peer's bundle by deviceId alone, without this install's profile.
     */
    suspend fun getPreKey(deviceId: String): ByteArray
    suspend fun enqueue(recipientDeviceId: String, eventId: String, ciphertext: ByteArray)
    suspend fun list(profile: DeviceProfile): List<RelayEnvelope>
    suspend fun acknowledge(profile: DeviceProfile, eventIds: List<String>)
    /**
     * Returns null by default, so a relay without version data need not override it.
     */
    suspend fun getLatestAppVersion(): LatestAppVersion? = null
}
