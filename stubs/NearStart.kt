// The start command (mvn -B -q test -Dtest=NearStart): Robolectric hosts MainActivity on the
// stand-in device (DeviceApplication), and once the app is ready and the relay stand-in holds its
// device and prekey bundle, this prints what the first screen shows and that device's id.
package com.evlalia.near.stubs

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.evlalia.near.MainActivity
import com.evlalia.near.messaging.NearViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NearStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val messaging = ViewModelProvider(compose.activity)[NearViewModel::class.java]
        compose.waitUntil(timeoutMillis = 60_000) {
            shadowOf(Looper.getMainLooper()).idle()
            messaging.state.value.ready && RelayStandIn.devicesWithBundle().isNotEmpty()
        }
        compose.waitForIdle()
        val shown = SemanticsMatcher("shows text") { Text in it.config || ContentDescription in it.config }
        println("First screen:")
        compose.onAllNodes(shown, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(ContentDescription)?.forEach { println("  $it") }
            node.config.getOrNull(Text)?.forEach { println("  $it") }
        }
        println("Relay holds device ${RelayStandIn.devicesWithBundle().single()}")
    }
}
