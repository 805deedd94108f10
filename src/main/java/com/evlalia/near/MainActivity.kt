/*
 * Hosts the Compose UI and connects it to both a NearViewModel and Android services. The view
 * model supplies the state and handles the messaging actions. The activity handles what needs an
 * Activity: the notification permission request, the system settings screen, the theme choice and
 * the app locale. Invitation data from launch or new intents waits in Compose state until the UI
 * calls back to consume it. The system notification flag is read when the notifier is built and
 * again on resume and after each toggle or permission result, so changes made outside the app show
 * up in the UI.
 */
package com.evlalia.near

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evlalia.near.messaging.AndroidIncomingMessageNotifier
import com.evlalia.near.messaging.NearViewModel
import com.evlalia.near.ui.NearApp
import com.evlalia.near.ui.theme.NearTheme
import com.evlalia.near.ui.theme.NearThemeMode

class MainActivity : AppCompatActivity() {
    private val messaging: NearViewModel by viewModels()
    /**
     * Backed by mutableStateOf, so any assignment recomposes NearApp with the new value. Null
     * means there is no pending invitation.
     */
    private var incomingInvitation: String? by mutableStateOf(null)
    private var systemNotificationsAllowed by mutableStateOf(false)
    /**
     * Assigned in onCreate before setContent, because the callbacks and onResume read it.
     */
    private lateinit var messageNotifier: AndroidIncomingMessageNotifier

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The invitation comes from the launch intent's data string. It is null when there is no
        // data. A recreated activity has already consumed it, so it is read on first creation only.
        if (savedInstanceState == null) incomingInvitation = intent?.dataString
        // Built on the application context, so the notifier does not hold this activity. The
        // allowed flag is read at once so the first composition already has it.
        messageNotifier = AndroidIncomingMessageNotifier(applicationContext).also {
            it.ensureChannel()
            systemNotificationsAllowed = it.areNotificationsAllowed()
        }
        enableEdgeToEdge()
        setContent {
            val state by messaging.state.collectAsStateWithLifecycle()
            // The callback reads the system flag again before changing the in-app setting.
            // Notifications are enabled only when the request was granted and the notifier also
            // reports them allowed. For example, granted with notifications blocked in system
            // settings gives false.
            val notificationPermission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                systemNotificationsAllowed = messageNotifier.areNotificationsAllowed()
                messaging.setNotificationsEnabled(granted && systemNotificationsAllowed)
            }
            // The theme is kept as the enum name so rememberSaveable can restore it after
            // recreation. valueOf turns it back into the enum, and the default is SYSTEM.
            var themeModeName by rememberSaveable { mutableStateOf(NearThemeMode.SYSTEM.name) }
            val themeMode = NearThemeMode.valueOf(themeModeName)
            NearTheme(themeMode = themeMode) {
                NearApp(
                    state = state,
                    onCreateInvitation = messaging::createInvitation,
                    onAcceptInvitation = messaging::acceptInvitation,
                    onSendMessage = messaging::sendText,
                    onConversationOpened = messaging::markConversationRead,
                    onEnableNotifications = { enabled ->
                        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.POST_NOTIFICATIONS
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // Only on API 33 (TIRAMISU) and later is this a runtime permission.
                            // Enabling without it asks for it, and the launcher callback applies
                            // the result. Disabling, older APIs, or an already granted permission
                            // take the direct branch below.
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            messaging.setNotificationsEnabled(enabled)
                            systemNotificationsAllowed = messageNotifier.areNotificationsAllowed()
                        }
                    },
                    systemNotificationsAllowed = systemNotificationsAllowed,
                    onOpenSystemNotificationSettings = {
                        startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            // This extra points the settings screen at this app's own notification
                            // page.
                            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        })
                    },
                    onCheckForUpdates = messaging::checkForUpdates,
                    onSetContactNotificationsEnabled = messaging::setContactNotificationsEnabled,
                    onRefreshConversation = messaging::refresh,
                    onClearError = messaging::clearError,
                    incomingInvitation = incomingInvitation,
                    onConsumeIncomingInvitation = { incomingInvitation = null },
                    themeMode = themeMode,
                    onThemeModeChange = { themeModeName = it.name },
                    onLanguageTagChange = { languageTag ->
                        val appLocales = if (languageTag.isBlank()) {
                            // A blank tag clears the app locales, so the app follows the system
                            // language. Otherwise a tag list such as "el,en" is parsed into
                            // locales.
                            LocaleListCompat.getEmptyLocaleList()
                        } else {
                            LocaleListCompat.forLanguageTags(languageTag)
                        }
                        AppCompatDelegate.setApplicationLocales(appLocales)
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (::messageNotifier.isInitialized) {
            // Runs on each resume, so a change made in the settings screen opened above is seen
            // when the user comes back.
            systemNotificationsAllowed = messageNotifier.areNotificationsAllowed()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The data of an intent delivered to the running activity replaces any invitation not yet
        // consumed. A null data string clears it.
        incomingInvitation = intent.dataString
    }
}
