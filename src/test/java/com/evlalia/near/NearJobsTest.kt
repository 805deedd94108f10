package com.evlalia.near

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evlalia.near.connect.NearInvitation
import com.evlalia.near.connect.NearInvitationCodec
import com.evlalia.near.connect.QrCodeRenderer
import com.evlalia.near.messaging.AzureRelayClient
import com.evlalia.near.messaging.MessageDeliveryStatus
import com.evlalia.near.messaging.NearMessagingRepository
import com.evlalia.near.messaging.NearViewModel
import com.evlalia.near.security.SecureStorage
import com.evlalia.near.stubs.RelayStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera

/**
 * One test a job, from MainActivity through the relay stand-in. The other person is a second device: a
 * repository with its own storage namespace and relay client.
 */
@RunWith(RobolectricTestRunner::class)
class NearJobsTest {
    /**
     * The rule only provides finders and waits over whatever is on screen, because the tests start
     * their activities themselves.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the image files that pickImage hands to the activity.
     */
    @get:Rule val temp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val peer = NearMessagingRepository(SecureStorage(app, "peer"), AzureRelayClient("https://near-api.example/api"))
    /**
     * The peer is built at field initialization but only initialized here, on first use. New
     * invitations are created while QrTestFrames.readable rejects one, so the same link can be
     * used for pairing, image import and scanning.
     */
    private val peerLink by lazy {
        runBlocking {
            peer.initialize()
            var link = peer.createInvitation()
            while (!QrTestFrames.readable(link)) link = peer.createInvitation()
            link
        }
    }
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var messaging: NearViewModel
    /**
     * Read from the app's stored profile on every access, so it reflects the device id of the
     * current test's app.
     */
    private val appId get() = JSONObject(SecureStorage(app).getString("messaging.profile")!!).getString("deviceId")

    @After
    fun reset() {
        // A test that never launched leaves scenario unset, so it is closed only when it was
        // initialized.
        if (::scenario.isInitialized) scenario.close()
        // Some tests stop the relay or swap its release file, so both are restored for the next
        // test, and the back camera added by the scan test is removed.
        RelayStandIn.start()
        RelayStandIn.releaseFile = File("stubs/releases-latest.json")
        ShadowCamera.clearCameraInfo()
    }

    private fun launch(link: String? = null) {
        // With no link the intent has no data. Otherwise the link becomes the intent's data URI.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).setData(link?.let(Uri::parse)))
        scenario.onActivity { messaging = ViewModelProvider(it)[NearViewModel::class.java] }
        await { messaging.state.value.ready }
    }

    /** Runs the main looper, with the app's 5 s poll timer, until [condition] holds. */
    private fun await(condition: () -> Boolean) = compose.waitUntil(30_000) {
        // Each check first advances the paused main looper by one second of simulated time, so
        // delayed posts come due over successive checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        condition()
    }

    /**
     * Passes as soon as at least one node carries the text, so several matches are also fine.
     */
    private fun shown(text: String) = await { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNodeWithText fails when the text matches no node or more than one.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun startedIntent(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call reads the next started
        // activity. The !! fails the test when nothing was started.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    /** Accepts the peer's invitation from its link and waits until both sides are connected. */
    private fun pair() {
        launch(peerLink)
        shown("Invitation recognized")
        click("Accept invitation")
        // Each check also lets the peer poll once so it picks up the acceptance from the relay.
        // Each side must end with exactly one connected contact.
        await {
            runBlocking { peer.pollOnce() }
            messaging.state.value.contacts.singleOrNull()?.connected == true &&
                peer.state.value.contacts.singleOrNull()?.connected == true
        }
    }

    /** Draws the window and reads the screen's background at its left edge. */
    private fun backgroundLuminance(): Float {
        compose.waitForIdle()
        var pixel = 0
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The pixel near the left edge of the middle row is read as the background. Luminance
            // runs from 0 for black to 1 for white.
            pixel = bitmap.getPixel(2, view.height / 2)
        }
        return Color.luminance(pixel)
    }

    private fun send(text: String) {
        compose.onNodeWithTag("message_input").performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun startRegistersPublishesAndShowsConnect() {
        launch()
        assertTrue(appId in RelayStandIn.devicesWithBundle())
        shown("Connect")
    }

    @Test
    fun createInvitationShowsAndSharesIt() {
        // A relay that never answers holds the start, so each create waits behind it: first as the
        // screen turns, then as the system ends the app, whose saved state is kept as a parcel.
        RelayStandIn.stop()
        val saved = Parcel.obtain()
        ServerSocket(443, 50, InetAddress.getByName("127.0.0.1")).use {
            // buildActivity exposes each lifecycle step, which is needed to recreate the activity
            // and save its state by hand.
            val waiting = Robolectric.buildActivity(MainActivity::class.java).setup()
            click("Connect")
            click("Create invitation")
            waiting.recreate()
            shown("Create invitation")
            // The turn cancels that create, which shows no error.
            compose.onNodeWithText("composition", substring = true).assertDoesNotExist()
            click("Create invitation")
            // The second create is still pending when the activity is paused and stopped and its
            // state is saved into the parcel.
            saved.writeBundle(Bundle().also { waiting.pause().stop().saveInstanceState(it) })
            waiting.destroy()
        }
        RelayStandIn.start()
        // Rewinds the parcel, which would otherwise be read from its end.
        saved.setDataPosition(0)
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(saved.readBundle(app.classLoader))
        shown("Create invitation")
        // After the restore, the create button must be enabled rather than left busy.
        compose.onNode(hasClickAction() and hasAnyDescendant(hasText("Create invitation"))).assertIsEnabled()
        restored.pause().stop().destroy()
        launch()
        click("Connect")
        click("Create invitation")
        shown("Invitation ready")
        compose.onNodeWithText("Valid until", substring = true).assertExists()
        click("Share invitation")
        val chooser = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("near://connect/v2?"))
        click("Done")
        shown("Create invitation")
    }

    @Test
    fun invitationLinkPairsBothDevicesAndOpensTheConversation() {
        pair()
        // The peer's only contact must be the app's own device id.
        assertEquals(appId, peer.state.value.contacts.single().deviceId)
        shown(messaging.state.value.contacts.single().displayName)
        compose.onNodeWithTag("message_input").assertExists()
    }

    @Test
    fun badLinksShowTheirErrorAndPairNothing() {
        // An invitation that expired a minute ago is refused as soon as it is recognized.
        val expired = NearInvitationCodec.encode(
            NearInvitation("A".repeat(32), "peer-device-0123456789", Instant.now().minusSeconds(60)),
        )
        launch(expired)
        shown("This invitation has expired. Ask for a new one.")
        scenario.close()
        // A malformed link fails as invalid rather than as expired.
        launch("near://connect/v2?t=short&d=peer-device-0123456789&e=1")
        shown("This is not a valid Near invitation.")
        scenario.close()
        // This invitation is valid for four more seconds, so it is recognized at launch. The test
        // then sleeps in real time past the expiry, so accepting has to check the time again.
        val soon = Instant.now().plusSeconds(4)
        launch(NearInvitationCodec.encode(NearInvitation("A".repeat(32), "peer-device-0123456789", soon)))
        shown("Invitation recognized")
        while (!Instant.now().isAfter(soon)) Thread.sleep(100)
        click("Accept invitation")
        shown("This invitation has expired. Ask for a new one.")
        assertTrue(messaging.state.value.contacts.isEmpty())
    }

    private fun pickImage(bitmap: Bitmap) {
        click("Import QR image")
        scenario.onActivity {
            // Answers the picker request the activity recorded with an OK result. Its data is a
            // URI that QrTestFrames builds from the bitmap and a temp file.
            val request = shadowOf(it).nextStartedActivityForResult
            val picked = Intent().setData(QrTestFrames.imageUri(bitmap, temp.newFile()))
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, picked)
        }
    }

    @Test
    fun importedQrImageIsRecognized() {
        launch()
        click("Connect")
        // A plain white 200 × 200 image contains no QR code, so the first import reports that
        // nothing was found.
        pickImage(Bitmap.createBitmap(IntArray(200 * 200) { Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888))
        shown("No invitation QR code was found in that image.")
        pickImage(QrCodeRenderer.render(peerLink))
        shown("Invitation recognized")
    }

    @Test
    fun scannedQrCodeIsRecognizedAndRefusedCameraIsReported() {
        launch()
        click("Connect")
        click("Scan QR code")
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            // The first scan request is denied through the permission callback, which has to show
            // the explanation.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        shown("Camera permission is needed to scan a QR code.")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        QrTestFrames.addBackCamera()
        click("Scan QR code")
        shown("Point the camera at the invitation QR code.")
        // After the permission is granted and a back camera is added, a frame showing the peer's
        // link is fed through the view hierarchy.
        scenario.onActivity { QrTestFrames.sendFrame(it.window.decorView, peerLink) }
        shown("Invitation recognized")
    }

    @Test
    fun textIsSentDecryptedAndAReplyShowsItsQuote() {
        pair()
        // Input made only of spaces has to keep Send disabled.
        compose.onNodeWithTag("message_input").performTextInput("   ")
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
        send("hello")
        await {
            runBlocking { peer.pollOnce() }
            peer.state.value.messages.isNotEmpty()
        }
        val received = peer.state.value.messages.single()
        // The peer sees the plain text as an incoming message.
        assertEquals("hello" to false, received.body to received.outgoing)
        runBlocking { peer.sendText(appId, "hi back", received.eventId) }
        shown("hi back")
        // hello appears twice, once as its own bubble and once as the quote above the reply.
        assertEquals(2, compose.onAllNodes(hasText("hello")).fetchSemanticsNodes().size)
        assertEquals(received.eventId, messaging.state.value.messages.single { it.body == "hi back" }.replyToEventId)
        // The peer's own message reaches READ once the app, while showing the conversation, marks
        // it read.
        await {
            runBlocking { peer.pollOnce() }
            peer.state.value.messages.single { it.body == "hi back" }.deliveryStatus == MessageDeliveryStatus.READ
        }
    }

    @Test
    fun receiptsAdvanceTheSentBubble() {
        pair()
        send("hello")
        // Each receipt step moves the label: sending shows Sent, the peer's poll makes it
        // Delivered, and marking the conversation read makes it Read.
        shown("Sent")
        runBlocking { peer.pollOnce() }
        shown("Delivered")
        runBlocking { peer.markConversationRead(appId) }
        shown("Read")
    }

    @Test
    fun notificationsFollowBothSwitches() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pair()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val peerId = messaging.state.value.contacts.single().deviceId
        val incoming = { text: String ->
            runBlocking { peer.sendText(appId, text) }
            await { messaging.state.value.messages.any { it.body == text } }
        }
        // Mutes this contact in the tools panel, then toggles the global switch in settings.
        compose.onNodeWithContentDescription("Chat tools").performClick()
        compose.onNodeWithTag("contact_notifications_switch").performClick()
        await { !messaging.state.value.contacts.single().notificationsEnabled }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithTag("notifications_switch").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        // While the contact is muted, an incoming message posts nothing.
        incoming("muted")
        assertTrue(notifications.allNotifications.isEmpty())
        // Unmuting the contact lets the next message post one notification.
        messaging.setContactNotificationsEnabled(peerId, true)
        incoming("one")
        assertEquals("near-messages-v2", notifications.allNotifications.single().channelId)
        // Muting again removes the notification that was already posted.
        messaging.setContactNotificationsEnabled(peerId, false)
        assertTrue(notifications.allNotifications.isEmpty())
        messaging.setContactNotificationsEnabled(peerId, true)
        incoming("two")
        // Exactly one notification after the next message, so the one removed earlier did not come
        // back.
        assertEquals(1, notifications.allNotifications.size)
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithTag("notifications_switch").performClick()
        // Toggling the global switch again also removes posted notifications.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsApplyThemeLanguageLockAndUpdates() {
        // A missing release file makes the update check fail, so Try again appears.
        RelayStandIn.releaseFile = File("stubs/missing.json")
        launch()
        compose.onNodeWithContentDescription("Settings").performClick()
        // The light background reads above 0.8, and choosing Dark brings it below 0.2.
        assertTrue(backgroundLuminance() > 0.8f)
        click("Dark")
        assertTrue(backgroundLuminance() < 0.2f)
        shown("Try again")
        RelayStandIn.releaseFile = File("stubs/releases-latest.json")
        click("Try again")
        shown("Download update")
        click("Download update")
        val download = startedIntent()
        val release = JSONObject(File("stubs/releases-latest.json").readText())
        // Download opens the release's downloadUrl with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to release.getString("downloadUrl"), download.action to download.dataString)
        click("Lock Near")
        shown("Near is locked")
        click("Unlock")
        shown("Connect")
        compose.onNodeWithContentDescription("Settings").performClick()
        click("Russian")
        // The button sets the app locales. Robolectric's qualifiers are then switched and the
        // activity recreated so that resources resolve in Russian.
        await { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "ru" }
        RuntimeEnvironment.setQualifiers("+ru")
        scenario.recreate()
        shown("Настройки")
    }

    @Test
    fun relayFailureShowsBannerAndRetryClearsIt() {
        launch()
        // With the relay stopped the banner appears. After a restart, Retry clears the error and
        // no new banner follows.
        RelayStandIn.stop()
        await { compose.onAllNodes(hasTestTag("error_banner")).fetchSemanticsNodes().isNotEmpty() }
        RelayStandIn.start()
        click("Retry")
        await { compose.onAllNodes(hasTestTag("error_banner")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun restartKeepsContactsAndMessages() {
        pair()
        send("kept")
        shown("Sent")
        // Closing and relaunching has to reload the contact and its message from storage.
        scenario.close()
        launch()
        val contact = messaging.state.value.contacts.single().displayName
        shown(contact)
        click(contact)
        shown("kept")
    }
}
