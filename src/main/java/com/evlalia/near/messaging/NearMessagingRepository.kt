/*
 * Keeps this device's encrypted chat state: a device profile, contacts, messages, pending
 * invitations, queued receipts and a record of processed relay events. All of it is stored as JSON
 * strings in SecureStorage and mirrored into a StateFlow snapshot by emit. initialize must run
 * first: it loads everything, registers with the relay and publishes a pre-key, and the other
 * operations check the ready flag it sets. Outgoing data goes from payload JSON through
 * NearSignalEngine.encrypt to relay.enqueue under a fresh event id; incoming data goes from
 * relay.list through decrypt and handlePayload to acknowledge. User operations serialize on
 * operationMutex while polling takes syncMutex, and delivery and read receipts stay queued in
 * storage until a flush sends them.
 */
package com.evlalia.near.messaging

import android.util.Base64
import com.evlalia.near.connect.NearInvitation
import com.evlalia.near.connect.NearInvitationCodec
import com.evlalia.near.crypto.NearSignalEngine
import com.evlalia.near.crypto.SecureSignalProtocolStore
import com.evlalia.near.security.SecureStorage
import java.security.SecureRandom
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class NearMessagingRepository(
    private val storage: SecureStorage,
    private val relay: MessagingRelay,
    private val notifier: IncomingMessageNotifier = object : IncomingMessageNotifier {
        override fun notify(contactDeviceId: String) = Unit
    },
) {
    // Serializes the user-driven operations; pollOnce takes syncMutex instead, so it does not wait
    // on this lock.
    private val operationMutex = Mutex()
    private val syncMutex = Mutex()
    private val random = SecureRandom()
    private val mutableState = MutableStateFlow(NearMessagingState())
    val state: StateFlow<NearMessagingState> = mutableState.asStateFlow()

    // Set by initialize; touching profile or signal before then throws
    // UninitializedPropertyAccessException.
    private lateinit var profile: DeviceProfile
    private lateinit var signal: NearSignalEngine
    private var latestAppVersion: LatestAppVersion? = null
    private var notificationsEnabled = false
    private var versionCheckInProgress = false
    private var versionCheckFailed = false
    private var contacts = mutableListOf<NearContact>()
    private var messages = mutableListOf<ChatMessage>()
    private var pendingInvites = mutableListOf<PendingInvite>()
    private var pendingReceipts = mutableListOf<PendingReceipt>()
    // Ids of events already handled, oldest first, capped at MAX_PROCESSED_EVENTS so relay
    // redeliveries are acknowledged without being handled twice.
    private var processedEvents = mutableListOf<String>()

    suspend fun initialize(): Unit = operationMutex.withLock {
        // A second call after success does nothing; ready is emitted only after registration and
        // pre-key publishing, so a call that throws earlier can be retried.
        if (mutableState.value.ready) return
        // On first run a 24-byte device id and a 32-byte owner token (32 and 43 Base64 characters)
        // are created and saved before anything depends on them.
        profile = loadProfile() ?: DeviceProfile(randomId(24), randomId(32)).also(::saveProfile)
        val store = SecureSignalProtocolStore(storage)
        // The signal engine is built with the device id, so the profile must exist first.
        signal = NearSignalEngine(profile.deviceId, store)
        contacts = loadContacts().toMutableList()
        messages = loadMessages().toMutableList()
        // Expired invitations are dropped on load; the pruned list is written back only on the
        // next savePendingInvites.
        pendingInvites = loadPendingInvites().filter { it.expiresAt > System.currentTimeMillis() }.toMutableList()
        pendingReceipts = loadPendingReceipts().toMutableList()
        processedEvents = loadProcessedEvents().toMutableList()
        // Anything other than the exact strings true or false counts as disabled.
        notificationsEnabled = storage.getString(NOTIFICATIONS_ENABLED)?.toBooleanStrictOrNull() ?: false
        relay.register(profile)
        publishPreKey()
        emit(ready = true, error = null)
        // Receipts left queued by a previous run are sent now; a failed send only sets the error
        // text.
        flushPendingReceipts()
        checkForUpdates()
    }

    // Each invitation is a one-time token kept locally until it expires or is accepted in
    // handlePayload; the returned text is the encoded invitation to share.
    suspend fun createInvitation(): String = operationMutex.withLock {
        ensureReady()
        val invitation = NearInvitationCodec.create(profile.deviceId)
        pendingInvites.removeAll { it.expiresAt <= System.currentTimeMillis() }
        pendingInvites.add(PendingInvite(invitation.token, invitation.expiresAt.toEpochMilli()))
        savePendingInvites()
        NearInvitationCodec.encode(invitation)
    }

    suspend fun acceptInvitation(invitation: NearInvitation): String = operationMutex.withLock {
        ensureReady()
        // Accepting this device's own invitation throws IllegalArgumentException.
        require(invitation.deviceId != profile.deviceId) { "This invitation belongs to this device" }
        // The remote pre-key bundle is fetched and a session established before sendPayload
        // encrypts to that device.
        val bundle = relay.getPreKey(invitation.deviceId)
        signal.establishSession(invitation.deviceId, bundle)
        // Stored unconnected with the invitation token as relationshipId; the inviter's ready
        // reply must carry the same token to set connected.
        upsertContact(NearContact(invitation.deviceId, invitation.token, connected = false))
        val payload = JSONObject().put("v", 1).put("type", "accept").put("inviteToken", invitation.token)
        sendPayload(invitation.deviceId, payload)
        emit(error = null)
        invitation.deviceId
    }

    suspend fun sendText(contactDeviceId: String, body: String, replyToEventId: String? = null) = operationMutex.withLock {
        ensureReady()
        // Whitespace is trimmed before the 1 to 4000 character check, so a body of only spaces is
        // rejected and surrounding spaces are never sent.
        val trimmed = body.trim()
        require(trimmed.isNotEmpty() && trimmed.length <= MAX_MESSAGE_CHARS)
        require(contacts.any { it.deviceId == contactDeviceId })
        if (replyToEventId != null) {
            // A reply may only point at a message already stored for the same contact.
            require(messages.any { it.eventId == replyToEventId && it.contactDeviceId == contactDeviceId }) { "Reply target is not in this conversation" }
        }
        val payload = JSONObject().put("v", 1).put("type", "text").put("body", trimmed).apply {
            replyToEventId?.let { put("replyToEventId", it) }
        }
        // The message is stored only after the relay enqueue succeeds, keyed by the event id that
        // was passed to the relay.
        val eventId = sendPayload(contactDeviceId, payload)
        // Outgoing messages start at SENT and are moved forward by incoming receipts.
        messages.add(ChatMessage(eventId, contactDeviceId, trimmed, System.currentTimeMillis(), true, MessageDeliveryStatus.SENT, replyToEventId = replyToEventId))
        trimAndSaveMessages()
        emit(error = null)
    }

    // Never returns; each failed poll becomes the state's error text, and the loop waits
    // POLL_INTERVAL_MILLIS (5 seconds) between attempts until its coroutine is cancelled.
    suspend fun pollForever() {
        while (true) {
            runCatching { pollOnce() }.onFailure { emit(error = userMessage(it)) }
            delay(POLL_INTERVAL_MILLIS)
        }
    }

    suspend fun pollOnce(): Unit = syncMutex.withLock {
        // Polling before initialize silently does nothing.
        if (!mutableState.value.ready) return
        emit(syncing = true)
        try {
            val envelopes = relay.list(profile)
            val acceptedIds = mutableListOf<String>()
            var replenishPreKey = false

            envelopes.forEach { envelope ->
                if (envelope.eventId in processedEvents) {
                    acceptedIds.add(envelope.eventId)
                    return@forEach
                }
                val decrypted = runCatching { signal.decrypt(envelope.ciphertext) }.getOrElse {
                    // Undecodable events stay unacknowledged on the relay.
                    return@forEach
                }
                // Decrypting a message that consumed the published pre-key means a fresh bundle is
                // published, once, after the loop.
                if (decrypted.consumedPreKey) replenishPreKey = true
                // A payload that fails validation is reported but still recorded and acknowledged
                // below, so the relay does not deliver it again.
                runCatching {
                    handlePayload(decrypted.senderDeviceId, envelope.eventId, envelope.createdAt, decrypted.plaintext)
                }.onFailure { reportError(it) }
                processedEvents.add(envelope.eventId)
                // Keeps the newest 1000 ids; at 1001 entries the oldest one is dropped.
                if (processedEvents.size > MAX_PROCESSED_EVENTS) {
                    processedEvents = processedEvents.takeLast(MAX_PROCESSED_EVENTS).toMutableList()
                }
                // Saved after each envelope so that a failure later in the batch does not lose the
                // ids already handled.
                saveProcessedEvents()
                acceptedIds.add(envelope.eventId)
            }

            // Acknowledgements go out in batches of up to 100, so 250 ids become calls of 100, 100
            // and 50.
            acceptedIds.chunked(MAX_ACK_BATCH).forEach { relay.acknowledge(profile, it) }
            if (replenishPreKey) publishPreKey()
            flushPendingReceipts()
            emit(error = null)
        } finally {
            // Runs even when the relay throws, so syncing does not stay true.
            emit(syncing = false)
        }
    }

    fun clearError() = emit(error = null)

    fun reportError(failure: Throwable) = emit(error = userMessage(failure))

    // Emits before and after the request so the UI can show progress; a failure keeps the
    // previously fetched latestAppVersion and only sets versionCheckFailed.
    suspend fun checkForUpdates() {
        versionCheckInProgress = true
        versionCheckFailed = false
        emit()
        runCatching { relay.getLatestAppVersion() }
            .onSuccess {
                latestAppVersion = it
                versionCheckFailed = false
            }
            .onFailure {
                versionCheckFailed = true
            }
        versionCheckInProgress = false
        emit()
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        notificationsEnabled = enabled
        // Persisted as the string true or false, which initialize reads back strictly.
        storage.putString(NOTIFICATIONS_ENABLED, enabled.toString())
        // Turning notifications off also clears those already shown.
        if (!enabled) notifier.cancelAll()
        emit()
    }

    fun setContactNotificationsEnabled(contactDeviceId: String, enabled: Boolean) {
        // An unknown device id is ignored without error.
        val contact = contacts.singleOrNull { it.deviceId == contactDeviceId } ?: return
        upsertContact(contact.copy(notificationsEnabled = enabled))
        if (!enabled) notifier.cancel(contactDeviceId)
    }

    suspend fun markConversationRead(contactDeviceId: String): Unit = operationMutex.withLock {
        ensureReady()
        // Only incoming messages whose read receipt has not been queued yet are picked, so
        // repeated calls queue nothing new.
        val unread = messages.filter { !it.outgoing && it.contactDeviceId == contactDeviceId && !it.readReceiptSent }
        if (unread.isEmpty()) return
        unread.forEach { queueReceipt(contactDeviceId, it.eventId, MessageDeliveryStatus.READ) }
        // Setting readReceiptSent stops these messages from being queued again even if the flush
        // below fails; the queued receipts stay stored and are retried by later flushes.
        messages = messages.map { message ->
            if (unread.any { it.eventId == message.eventId }) message.copy(readReceiptSent = true) else message
        }.toMutableList()
        trimAndSaveMessages()
        notifier.cancel(contactDeviceId)
        flushPendingReceipts()
    }

    // Called for each decrypted envelope in pollOnce, which reports any exception thrown here and
    // still marks the event processed; the payload must be UTF-8 JSON with v equal to 1.
    private suspend fun handlePayload(senderDeviceId: String, eventId: String, createdAt: Long, plaintext: ByteArray) {
        val payload = JSONObject(plaintext.toString(Charsets.UTF_8))
        require(payload.getInt("v") == 1)
        when (payload.getString("type")) {
            "accept" -> {
                val token = payload.getString("inviteToken")
                // The token must match an unexpired invitation created on this device; removing it
                // lets each invitation be used only once.
                val pending = pendingInvites.singleOrNull { it.token == token && it.expiresAt > System.currentTimeMillis() }
                    ?: error("Unknown or expired invitation")
                pendingInvites.remove(pending)
                savePendingInvites()
                // The accepting device is connected at once on this side, and the ready reply lets
                // it mark this device connected too.
                upsertContact(NearContact(senderDeviceId, token, connected = true))
                val ready = JSONObject().put("v", 1).put("type", "ready").put("inviteToken", token)
                sendPayload(senderDeviceId, ready)
            }
            "ready" -> {
                val token = payload.getString("inviteToken")
                // Both the sender and the token must match the contact stored by acceptInvitation.
                val contact = contacts.singleOrNull { it.deviceId == senderDeviceId && it.relationshipId == token }
                    ?: error("Ready message does not match a contact")
                upsertContact(contact.copy(connected = true))
            }
            "text" -> {
                // Text is accepted from any stored contact, whether or not its connected flag is
                // set yet.
                require(contacts.any { it.deviceId == senderDeviceId })
                val body = payload.getString("body")
                require(body.isNotBlank() && body.length <= MAX_MESSAGE_CHARS)
                // Incoming messages take sentAt from the relay's createdAt and have no delivery
                // status; a missing or blank replyToEventId becomes null.
                messages.add(
                    ChatMessage(
                        eventId,
                        senderDeviceId,
                        body,
                        createdAt,
                        false,
                        replyToEventId = payload.optString("replyToEventId").ifBlank { null },
                    )
                )
                trimAndSaveMessages()
                // The DELIVERED receipt is sent by the flush at the end of pollOnce.
                queueReceipt(senderDeviceId, eventId, MessageDeliveryStatus.DELIVERED)
                // Notifies only when both the global switch and the sender's own switch are on.
                if (notificationsEnabled && contacts.single { it.deviceId == senderDeviceId }.notificationsEnabled) {
                    notifier.notify(senderDeviceId)
                }
            }
            "receipt" -> {
                require(contacts.any { it.deviceId == senderDeviceId })
                // The wire form is lowercase and is uppercased here to match the enum name; a name
                // that is not a constant makes valueOf throw.
                val status = MessageDeliveryStatus.valueOf(payload.getString("status").uppercase())
                require(status == MessageDeliveryStatus.DELIVERED || status == MessageDeliveryStatus.READ)
                val messageEventId = payload.getString("messageEventId")
                var changed = false
                messages = messages.map { message ->
                    val current = message.deliveryStatus
                    // Only this sender's copy of one of our own outgoing messages with a known
                    // status is updated.
                    if (message.eventId != messageEventId || message.contactDeviceId != senderDeviceId || !message.outgoing || current == null) {
                        message
                    } else {
                        // advanceTo keeps whichever status has the higher ordinal, so a receipt
                        // whose status has a lower ordinal than the current one leaves the message
                        // unchanged.
                        val advanced = current.advanceTo(status)
                        if (advanced == current) message else message.copy(deliveryStatus = advanced).also { changed = true }
                    }
                }.toMutableList()
                // Storage is rewritten only when some status actually moved.
                if (changed) trimAndSaveMessages()
            }
            else -> error("Unknown encrypted payload type")
        }
    }

    // Allocates the event id, encrypts the UTF-8 JSON for the remote device and enqueues it;
    // callers use the returned id to store or match the message.
    private suspend fun sendPayload(remoteDeviceId: String, payload: JSONObject): String {
        val eventId = nextEventId()
        val plaintext = payload.toString().toByteArray(Charsets.UTF_8)
        val ciphertext = signal.encrypt(remoteDeviceId, plaintext)
        relay.enqueue(remoteDeviceId, eventId, ciphertext)
        return eventId
    }

    private fun queueReceipt(remoteDeviceId: String, messageEventId: String, status: MessageDeliveryStatus) {
        // A receipt already queued for the same device, message and status is not added twice.
        val already = pendingReceipts.any { it.remoteDeviceId == remoteDeviceId && it.messageEventId == messageEventId && it.status == status }
        if (already) return
        pendingReceipts.add(PendingReceipt(remoteDeviceId, messageEventId, status))
        savePendingReceipts()
    }

    private suspend fun flushPendingReceipts() {
        // Iterates a copy because sent receipts are removed from pendingReceipts inside the loop;
        // a failed send keeps its receipt for the next flush and only sets the error text.
        pendingReceipts.toList().forEach { receipt ->
            runCatching {
                val payload = JSONObject()
                    .put("v", 1)
                    .put("type", "receipt")
                    .put("status", receipt.status.name.lowercase())
                    .put("messageEventId", receipt.messageEventId)
                sendPayload(receipt.remoteDeviceId, payload)
            }.onSuccess {
                pendingReceipts.remove(receipt)
                savePendingReceipts()
            }.onFailure { reportError(it) }
        }
    }

    private suspend fun publishPreKey() {
        // The bundle is stored on the relay under this profile; acceptInvitation on another device
        // fetches it with getPreKey to start a session.
        relay.putPreKey(profile, signal.createPreKeyBundle())
    }

    private fun upsertContact(contact: NearContact) {
        // Keeps at most one contact per device id, and the safety code is always recomputed from
        // the signal engine, replacing any value passed in.
        contacts.removeAll { it.deviceId == contact.deviceId }
        contacts.add(contact.copy(safetyCode = signal.safetyCode(contact.deviceId)))
        saveContacts()
        emit()
    }

    private fun nextEventId(): String {
        val previous = storage.getString(EVENT_SEQUENCE)?.toLongOrNull() ?: 0L
        // Strictly increases even if the clock goes back: with a stored 5_000_001 and a clock of
        // 5_000 ms, next is max(5_000_002, 5_000_000) = 5_000_002.
        val next = maxOf(previous + 1, System.currentTimeMillis() * 1_000)
        storage.putString(EVENT_SEQUENCE, next.toString())
        // Zero-padding to 20 digits makes string order match numeric order, and the 12 random
        // bytes add 16 Base64 characters.
        return "ev." + next.toString().padStart(20, '0') + "." + randomId(12)
    }

    private fun randomId(bytes: Int): String {
        val value = ByteArray(bytes).also(random::nextBytes)
        // URL-safe Base64 without padding or line breaks, so 12 bytes give 16 characters.
        return Base64.encodeToString(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    // Rebuilds the whole snapshot from the working lists; omitted arguments keep the current
    // ready, syncing and error values, and sortedBy returns new lists, so later changes to
    // contacts or messages do not alter a published snapshot.
    private fun emit(
        ready: Boolean = mutableState.value.ready,
        syncing: Boolean = mutableState.value.syncing,
        error: String? = mutableState.value.error,
    ) {
        mutableState.value = NearMessagingState(
            ready = ready,
            syncing = syncing,
            contacts = contacts.sortedBy { it.deviceId },
            messages = messages.sortedBy { it.sentAt },
            notificationsEnabled = notificationsEnabled,
            latestAppVersion = latestAppVersion,
            versionCheckInProgress = versionCheckInProgress,
            versionCheckFailed = versionCheckFailed,
            error = error,
        )
    }

    // Throws IllegalStateException until initialize has emitted ready.
    private fun ensureReady() = check(mutableState.value.ready) { "Near is still connecting" }

    private fun loadProfile(): DeviceProfile? {
        val text = storage.getString(PROFILE) ?: return null
        val json = JSONObject(text)
        return DeviceProfile(json.getString("deviceId"), json.getString("ownerToken"))
    }

    private fun saveProfile(value: DeviceProfile) {
        storage.putString(
            PROFILE,
            JSONObject().put("deviceId", value.deviceId).put("ownerToken", value.ownerToken).toString(),
        )
    }

    private fun loadContacts(): List<NearContact> {
        val text = storage.getString(CONTACTS) ?: return emptyList()
        return JSONArray(text).objects().map {
            // A missing notificationsEnabled defaults to true and a blank safetyCode becomes null,
            // matching the empty string saveContacts writes for null.
            NearContact(
                deviceId = it.getString("deviceId"),
                relationshipId = it.getString("relationshipId"),
                connected = it.optBoolean("connected"),
                safetyCode = it.optString("safetyCode").ifBlank { null },
                notificationsEnabled = if (it.has("notificationsEnabled")) it.getBoolean("notificationsEnabled") else true,
            )
        }
    }

    private fun saveContacts() {
        storage.putString(
            CONTACTS,
            JSONArray(contacts.map {
                JSONObject()
                    .put("deviceId", it.deviceId)
                    .put("relationshipId", it.relationshipId)
                    .put("connected", it.connected)
                    .put("safetyCode", it.safetyCode ?: "")
                    .put("notificationsEnabled", it.notificationsEnabled)
            }).toString(),
        )
    }

    private fun loadMessages(): List<ChatMessage> {
        val text = storage.getString(MESSAGES) ?: return emptyList()
        return JSONArray(text).objects().map {
            val outgoing = it.getBoolean("outgoing")
            // Without a stored deliveryStatus, outgoing messages load as SENT and incoming ones as
            // null; a stored name that is not an enum constant makes initialize fail.
            ChatMessage(
                eventId = it.getString("eventId"),
                contactDeviceId = it.getString("contactDeviceId"),
                body = it.getString("body"),
                sentAt = it.getLong("sentAt"),
                outgoing = outgoing,
                deliveryStatus = it.optString("deliveryStatus").ifBlank { null }?.let(MessageDeliveryStatus::valueOf)
                    ?: if (outgoing) MessageDeliveryStatus.SENT else null,
                readReceiptSent = it.optBoolean("readReceiptSent"),
                replyToEventId = it.optString("replyToEventId").ifBlank { null },
            )
        }
    }

    private fun trimAndSaveMessages() {
        // Keeps the last 500 entries in list order, which is the order messages were added rather
        // than sentAt order.
        if (messages.size > MAX_MESSAGES) {
            messages = messages.takeLast(MAX_MESSAGES).toMutableList()
        }
        storage.putString(
            MESSAGES,
            JSONArray(messages.map {
                JSONObject()
                    .put("eventId", it.eventId)
                    .put("contactDeviceId", it.contactDeviceId)
                    .put("body", it.body)
                    .put("sentAt", it.sentAt)
                    .put("outgoing", it.outgoing)
                    .put("deliveryStatus", it.deliveryStatus?.name ?: "")
                    .put("readReceiptSent", it.readReceiptSent)
                    .put("replyToEventId", it.replyToEventId ?: "")
            }).toString(),
        )
        // Every message save also publishes a new state.
        emit()
    }

    private fun loadPendingReceipts(): List<PendingReceipt> {
        val text = storage.getString(PENDING_RECEIPTS) ?: return emptyList()
        return JSONArray(text).objects().map {
            // The status is stored as the enum name, unlike the lowercase form sent in receipt
            // payloads.
            PendingReceipt(
                it.getString("remoteDeviceId"),
                it.getString("messageEventId"),
                MessageDeliveryStatus.valueOf(it.getString("status")),
            )
        }
    }

    private fun savePendingReceipts() {
        storage.putString(
            PENDING_RECEIPTS,
            JSONArray(pendingReceipts.map {
                JSONObject()
                    .put("remoteDeviceId", it.remoteDeviceId)
                    .put("messageEventId", it.messageEventId)
                    .put("status", it.status.name)
            }).toString(),
        )
    }

    private fun loadPendingInvites(): List<PendingInvite> {
        val text = storage.getString(PENDING_INVITES) ?: return emptyList()
        return JSONArray(text).objects().map { PendingInvite(it.getString("token"), it.getLong("expiresAt")) }
    }

    private fun savePendingInvites() {
        storage.putString(
            PENDING_INVITES,
            JSONArray(pendingInvites.map { JSONObject().put("token", it.token).put("expiresAt", it.expiresAt) }).toString(),
        )
    }

    private fun loadProcessedEvents(): List<String> {
        val text = storage.getString(PROCESSED_EVENTS) ?: return emptyList()
        val array = JSONArray(text)
        return (0 until array.length()).map { array.getString(it) }
    }

    private fun saveProcessedEvents() {
        storage.putString(PROCESSED_EVENTS, JSONArray(processedEvents).toString())
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

    // Truncates to 120 characters; a failure without a message gets a fixed fallback.
    private fun userMessage(failure: Throwable): String =
        failure.message?.take(120) ?: "Relay synchronization failed"

    // expiresAt is in epoch milliseconds and is compared with System.currentTimeMillis.
    private data class PendingInvite(
        val token: String,
        val expiresAt: Long,
    )

    // One outstanding delivery or read receipt; it is removed only after sendPayload succeeds.
    private data class PendingReceipt(
        val remoteDeviceId: String,
        val messageEventId: String,
        val status: MessageDeliveryStatus,
    )

    private companion object {
        /**
         * Storage keys for each persisted JSON value; renaming one leaves data saved under the old
         * key unread.
         */
        const val PROFILE = "messaging.profile"
        const val CONTACTS = "messaging.contacts"
        const val PENDING_INVITES = "messaging.pending"
        const val MESSAGES = "messaging.messages"
        const val PENDING_RECEIPTS = "messaging.pending-receipts"
        const val PROCESSED_EVENTS = "messaging.processed"
        const val EVENT_SEQUENCE = "messaging.event-sequence"
        const val NOTIFICATIONS_ENABLED = "messaging.notifications-enabled"
        /**
         * Polls every 5 seconds, acknowledges up to 100 ids per call, keeps 500 messages and 1000
         * processed ids, and accepts bodies of up to 4000 characters.
         */
        const val POLL_INTERVAL_MILLIS = 5_000L
        const val MAX_ACK_BATCH = 100
        const val MAX_MESSAGES = 500
        const val MAX_MESSAGE_CHARS = 4000
        const val MAX_PROCESSED_EVENTS = 1000
    }
}

/**
 * Returns candidate only when its ordinal is higher, so a status only moves forward in enum
 * declaration order.
 */
fun MessageDeliveryStatus.advanceTo(candidate: MessageDeliveryStatus): MessageDeliveryStatus =
    if (candidate.ordinal > ordinal) candidate else this
