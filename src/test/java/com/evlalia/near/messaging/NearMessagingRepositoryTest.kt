/*
 * Runs several NearMessagingRepository instances, one per named SecureStorage, against one shared
 * AzureRelayClient, and checks pairing, event handling and message storage through each
 * repository's state. pair() drives the handshake in a fixed order: the invitee accepts, then the
 * inviter polls, then the invitee polls. forge() skips the repository. It rebuilds a device's
 * Signal engine from that device's stored state and enqueues a ciphertext on the relay. This tests
 * how a receiver treats payloads it should refuse.
 */
package com.evlalia.near.messaging

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evlalia.near.connect.InvitationDecodeResult
import com.evlalia.near.connect.NearInvitationCodec
import com.evlalia.near.crypto.NearSignalEngine
import com.evlalia.near.crypto.SecureSignalProtocolStore
import com.evlalia.near.security.SecureStorage
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.robolectric.RobolectricTestRunner

/** The repository's rules, each device a repository of its own against the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class NearMessagingRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val relay = AzureRelayClient("https://near-api.example/api")

    /**
     * Each call builds a new repository over the named storage and initializes it. Calling it
     * again for the same name acts as a restart of that device.
     */
    private fun device(name: String) =
        NearMessagingRepository(SecureStorage(context, name), relay).also { runBlocking { it.initialize() } }

    /**
     * Reads the device id and owner token back from the stored profile JSON. The !! relies on
     * initialize having written that profile.
     */
    private fun profile(name: String) = JSONObject(SecureStorage(context, name).getString("messaging.profile")!!)
        .let { DeviceProfile(it.getString("deviceId"), it.getString("ownerToken")) }

    /**
     * After this accept, poll, poll order, each side shows the other as connected, as the first
     * test asserts.
     */
    private fun pair(inviter: NearMessagingRepository, invitee: NearMessagingRepository) = runBlocking {
        val invitation = NearInvitationCodec.decode(inviter.createInvitation()) as InvitationDecodeResult.Valid
        invitee.acceptInvitation(invitation.invitation)
        inviter.pollOnce()
        invitee.pollOnce()
        invitation.invitation
    }

    /** Sends a payload from [name]'s own Signal state, the way its repository would. */
    private fun forge(name: String, recipient: String, payload: JSONObject) = runBlocking {
        val store = SecureSignalProtocolStore(SecureStorage(context, name))
        val engine = NearSignalEngine(profile(name).deviceId, store)
        // A session is opened from the recipient's prekey only if the sender has none yet, so a
        // second forge reuses it.
        if (!store.containsSession(SignalProtocolAddress(recipient, 1))) {
            engine.establishSession(recipient, relay.getPreKey(recipient))
        }
        // The nanoTime suffix gives every forged event its own id.
        relay.enqueue(recipient, "ev.forged.${System.nanoTime()}", engine.encrypt(recipient, payload.toString().toByteArray()))
    }

    @Test
    fun invitationIsSingleUseAndPayloadsMustComeFromTheirContact() = runBlocking {
        val alice = device("alice")
        val bob = device("bob")
        val invitation = pair(alice, bob)
        assertEquals(listOf(profile("bob").deviceId to true), alice.state.value.contacts.map { it.deviceId to it.connected })
        assertTrue(bob.state.value.contacts.single().connected)

        // Carol reuses the token Alice already spent on Bob. Alice keeps one contact, and Carol's
        // contact stays unconnected.
        val carol = device("carol")
        carol.acceptInvitation(invitation)
        alice.pollOnce()
        carol.pollOnce()
        assertEquals(1, alice.state.value.contacts.size)
        assertFalse(carol.state.value.contacts.single().connected)

        val carolId = profile("carol").deviceId
        // Bob holds the real token and sends Carol a "ready" and then a text. Neither connects
        // Carol nor stores a message, because neither comes from the contact Carol accepted.
        forge("bob", carolId, JSONObject().put("v", 1).put("type", "ready").put("inviteToken", invitation.token))
        carol.pollOnce()
        assertFalse(carol.state.value.contacts.single().connected)
        forge("bob", carolId, JSONObject().put("v", 1).put("type", "text").put("body", "hello"))
        carol.pollOnce()
        assertFalse(carol.state.value.contacts.single().connected)
        assertTrue(carol.state.value.messages.isEmpty())
    }

    @Test
    fun processedEventIsAcknowledgedAndNotHandledTwice() = runBlocking {
        val alice = device("alice")
        val bob = device("bob")
        pair(alice, bob)
        alice.sendText(profile("bob").deviceId, "  hello  ")
        // Keeps the relay's copy of the envelope so it can be enqueued again under the same event
        // id after Bob has handled it.
        val envelope = relay.list(profile("bob")).single()
        bob.pollOnce()
        // Re-delivery under the same eventId is ignored, and the queue ends empty, so pollOnce
        // acknowledges what it processes.
        relay.enqueue(profile("bob").deviceId, envelope.eventId, envelope.ciphertext)
        bob.pollOnce()
        // The body arrives without the spaces sendText was given.
        assertEquals(listOf("hello"), bob.state.value.messages.map { it.body })
        assertTrue(relay.list(profile("bob")).isEmpty())
    }

    @Test
    fun storedMessagesAreTrimmedToTheNewest500() = runBlocking {
        pair(device("alice"), device("bob"))
        val bobId = profile("bob").deviceId
        // Seeds Alice's storage with exactly 500 old messages, written directly and bypassing the
        // repository.
        SecureStorage(context, "alice").putString("messaging.messages", JSONArray((0 until 500).map {
            JSONObject().put("eventId", "old-$it").put("contactDeviceId", bobId).put("body", "old $it")
                .put("sentAt", it.toLong()).put("outgoing", false)
        }).toString())
        // The restarted repository loads the 500. Sending one more makes 501, so "old 0" is
        // dropped and the list still runs oldest first.
        val restarted = device("alice")
        restarted.sendText(bobId, "newest")
        val messages = restarted.state.value.messages
        assertEquals(500, messages.size)
        assertEquals("old 1" to "newest", messages.first().body to messages.last().body)
    }
}
