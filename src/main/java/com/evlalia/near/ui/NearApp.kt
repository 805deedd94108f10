/*
 * Compose UI for the whole app. NearApp holds a saveable navigator, picks one screen from its
 * current value and puts a status strip under every screen. Each screen reads the shared
 * NearMessagingState and reports user actions through callbacks passed down from NearApp, so no
 * screen changes data itself. Suspend callbacks are launched in coroutines and plain ones are
 * called directly. The screen changes only through the navigator's open and goBack methods, and
 * navigatorSaver carries the screen and the open contact across activity recreation.
 */
package com.evlalia.near.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import com.evlalia.near.R
import com.evlalia.near.connect.NearInvitation
import com.evlalia.near.messaging.NearContact
import com.evlalia.near.messaging.NearMessagingState
import com.evlalia.near.ui.theme.NearThemeMode
import kotlinx.coroutines.launch

/**
 * Wires state and callbacks into whichever screen the navigator names. CHAT_LIST, and a
 * CONVERSATION whose contact cannot be found, both fall through to the else branch.
 */
@Composable
fun NearApp(
    state: NearMessagingState,
    onCreateInvitation: suspend () -> String,
    onAcceptInvitation: suspend (NearInvitation) -> String,
    onSendMessage: suspend (String, String, String?) -> Unit,
    onConversationOpened: suspend (String) -> Unit,
    onEnableNotifications: (Boolean) -> Unit,
    systemNotificationsAllowed: Boolean,
    onOpenSystemNotificationSettings: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onSetContactNotificationsEnabled: (String, Boolean) -> Unit,
    onRefreshConversation: () -> Unit,
    onClearError: () -> Unit,
    incomingInvitation: String?,
    onConsumeIncomingInvitation: () -> Unit,
    themeMode: NearThemeMode,
    onThemeModeChange: (NearThemeMode) -> Unit,
    onLanguageTagChange: (String) -> Unit,
) {
    // Uses the custom saver so that recreation restores the navigator instead of building it again
    // from its no-argument constructor.
    val navigator = rememberSaveable(saver = navigatorSaver) { NearNavigator() }
    // An invitation from the launch intent or onNewIntent opens CONNECT, which consumes it.
    LaunchedEffect(incomingInvitation) {
        // Keyed on the invitation string, so each distinct value opens CONNECT once. When the
        // value turns null after being consumed, the effect reruns and does nothing.
        if (incomingInvitation != null) navigator.openConnect()
    }
    // The lock screen is left only through unlock, so system back is not taken there.
    BackHandler(enabled = navigator.screen != NearScreen.CHAT_LIST && navigator.screen != NearScreen.LOCK) {
        // On the chat list the handler is disabled, so back passes on to the activity's default
        // handling.
        navigator.goBack()
    }
    // A selected contact that is not in the state (yet) shows the chat list.
    val contact = state.contacts.firstOrNull { it.deviceId == navigator.selectedContactId }
    // The screen box takes all remaining height through weight, and StatusArea below it keeps only
    // the height it needs, which is none when it returns early.
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            when (navigator.screen) {
                // CONNECT receives the incoming invitation as its initial payload. onConnected
                // opens the new contact's conversation by its id.
                NearScreen.CONNECT -> ConnectScreen(
                    onBack = navigator::goBack,
                    onCreateInvitation = onCreateInvitation,
                    onAcceptInvitation = onAcceptInvitation,
                    onConnected = navigator::openConversation,
                    initialPayload = incomingInvitation,
                    onInitialPayloadConsumed = onConsumeIncomingInvitation,
                )
                // The navigator stays on CONVERSATION while this guard fails. Once the contact
                // shows up in state, the next recomposition takes this branch without any further
                // navigation.
                NearScreen.CONVERSATION if contact != null -> ConversationScreen(
                    state = state,
                    contact = contact,
                    onBack = navigator::goBack,
                    onSendMessage = onSendMessage,
                    onConversationOpened = onConversationOpened,
                    onSetContactNotificationsEnabled = onSetContactNotificationsEnabled,
                )
                // Settings is given openLock, so in this function the lock screen is reachable
                // only from here.
                NearScreen.SETTINGS -> SettingsScreen(
                    state = state,
                    onBack = navigator::goBack,
                    onEnableNotifications = onEnableNotifications,
                    systemNotificationsAllowed = systemNotificationsAllowed,
                    onOpenSystemNotificationSettings = onOpenSystemNotificationSettings,
                    onCheckForUpdates = onCheckForUpdates,
                    themeMode = themeMode,
                    onThemeModeChange = onThemeModeChange,
                    onLanguageTagChange = onLanguageTagChange,
                    onOpenLock = navigator::openLock,
                )
                NearScreen.LOCK -> LockScreen(onUnlock = navigator::goBack)
                else -> ChatListScreen(
                    contacts = state.contacts,
                    onOpenSettings = navigator::openSettings,
                    onOpenConnect = navigator::openConnect,
                    onOpenConversation = navigator::openConversation,
                )
            }
        }
        // Retry clears the shown error first and then asks for the conversation to be refreshed.
        StatusArea(
            state = state,
            onRetry = {
                onClearError()
                onRefreshConversation()
            },
        )
    }
}

/** Keeps the open screen, and an open conversation's contact, when the activity is recreated. */
private val navigatorSaver = listSaver<NearNavigator, String?>(
    save = { listOf(it.screen.name, if (it.screen == NearScreen.CONVERSATION) it.selectedContactId else null) },
    restore = { (screen, contactId) ->
        NearNavigator(NearScreen.valueOf(screen!!)).apply { contactId?.let(::openConversation) }
    },
)

/**
 * Shown under every screen: progress until ready, a thin bar while syncing, and the error banner.
 */
@Composable
private fun StatusArea(state: NearMessagingState, onRetry: () -> Unit) {
    // Returns before laying anything out, so a ready, idle and error-free state takes no space and
    // the screen above gets the full height.
    if (state.ready && !state.syncing && state.error == null) return
    // navigationBarsPadding keeps the strip above the system navigation bar.
    Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
        // Not ready takes priority over syncing because of the else-if, so the spinner and the
        // thin bar never show together.
        if (!state.ready) {
            Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        } else if (state.syncing) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        }
        // The banner does not depend on the two indicators, so it can appear under either of them
        // or on its own.
        state.error?.let { error ->
            Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth().testTag("error_banner")) {
                Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets a long error message wrap while the retry button keeps its
                    // width.
                    Text(error, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.weight(1f))
                    TextButton(onClick = onRetry, content = retryButton)
                }
            }
        }
    }
}

/**
 * Lists the contacts and ends with a connect item. Tapping a row opens that contact's conversation
 * by deviceId.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatListScreen(
    contacts: List<NearContact>,
    onOpenSettings: () -> Unit,
    onOpenConnect: () -> Unit,
    onOpenConversation: (String) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = appNameTitle,
                actions = { IconButton(onClick = onOpenSettings, content = settingsIcon) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = padding,
        ) {
            // Keying by deviceId keeps each row's state with its contact when the order changes. A
            // duplicate deviceId in the list would make LazyColumn throw.
            items(contacts, key = { it.deviceId }) { contact ->
                ListItem(
                    headlineContent = { Text(contact.displayName, fontWeight = FontWeight.SemiBold) },
                    supportingContent = if (contact.connected) {
                        // A null supportingContent makes ListItem a single-line row holding only
                        // the name. Unconnected contacts get the waiting line instead.
                        null
                    } else {
                        { Text(stringResource(R.string.waiting_for_connection), color = MaterialTheme.colorScheme.tertiary) }
                    },
                    modifier = Modifier.clickable { onOpenConversation(contact.deviceId) },
                )
            }
            // The connect item comes after the last contact, so it scrolls with the list rather
            // than staying fixed.
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // An empty list shows an explanation and a filled primary button. Otherwise an
                    // outlined button offers to connect another person.
                    if (contacts.isEmpty()) {
                        Text(stringResource(R.string.no_contacts), textAlign = TextAlign.Center)
                        Spacer(Modifier.height(16.dp))
                        Button(onClick = onOpenConnect, content = connectButton)
                    } else {
                        OutlinedButton(onClick = onOpenConnect, content = connectAnotherPersonButton)
                    }
                }
            }
        }
    }
}

/**
 * Shows one contact's thread. Messages are filtered from the shared state, a composer sends text
 * with an optional reply target, and a toggled tools panel shows the safety code and the
 * per-contact notification switch.
 */
@Composable
private fun ConversationScreen(
    state: NearMessagingState,
    contact: NearContact,
    onBack: () -> Unit,
    onSendMessage: suspend (String, String, String?) -> Unit,
    onConversationOpened: suspend (String) -> Unit,
    onSetContactNotificationsEnabled: (String, Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // This filter runs again on every recomposition. Both this filtered list and the full
    // state.messages go to the item content below.
    val messages = state.messages.filter { it.contactDeviceId == contact.deviceId }
    // Plain remember keyed on the contact. The reply target resets when another contact opens and
    // is lost on recreation, unlike the draft text.
    val replyToEventId = remember(contact.deviceId) { mutableStateOf<String?>(null) }
    // The draft text and the tools toggle survive recreation and are kept per contact id. Opening
    // a different contact starts with an empty draft and a closed panel.
    var text by rememberSaveable(contact.deviceId) { mutableStateOf("") }
    var showTools by rememberSaveable(contact.deviceId) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Rebuilt only when either list changes. replyToEventId is the MutableState holder itself, so
    // choosing a reply leaves this object alone, and the item content sees the new value through
    // the holder.
    val itemContent = remember(messages, state.messages, replyToEventId) {
        ConversationItemContent(messages, state.messages, replyToEventId)
    }
    // Reruns on opening and whenever another message arrives, while the repository is ready.
    val lastIncomingId = messages.lastOrNull { !it.outgoing }?.eventId
    // An outgoing message never changes lastIncomingId, so sending alone does not restart the
    // mark-read effect. readiness turning true does restart it.
    LaunchedEffect(contact.deviceId, lastIncomingId, state.ready) {
        // Launched as a child of the effect's scope, so a key change or leaving the screen cancels
        // a mark-read call that is still running.
        if (state.ready) launch(block = NearAppMarkReadAction(onConversationOpened, contact))
    }
    // Keyed on size only. A new message jumps the list to the bottom, but a changed existing
    // message, such as a new delivery status, does not scroll it.
    LaunchedEffect(messages.size) {
        // scrollToItem jumps without animation. With 12 messages it goes to index 11.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }
    Scaffold(
        topBar = {
            NearTopAppBar(contact.displayName, onBack) {
                IconButton(onClick = { showTools = !showTools }, content = chatToolsIcon)
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            if (showTools) {
                Surface(color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // Until the contact has a safety code, the panel shows the waiting text in
                        // its place.
                        Text(
                            contact.safetyCode?.let { stringResource(R.string.safety_code, it) }
                                ?: stringResource(R.string.waiting_for_connection),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.notifications), modifier = Modifier.weight(1f))
                            // The switch shows the contact's stored flag, and a tap only reports
                            // the new value. It moves once state carries the change back.
                            Switch(
                                checked = contact.notificationsEnabled,
                                onCheckedChange = { onSetContactNotificationsEnabled(contact.deviceId, it) },
                                modifier = Modifier.testTag("contact_notifications_switch"),
                            )
                        }
                    }
                }
            }
            // weight(1f) gives the list whatever height the tools panel, reply bar and composer
            // leave. imePadding on the column lifts all of them above the keyboard.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // Items are addressed by index into messages. The eventId key keeps the scroll
                // position tied to messages, and contentType is built from the outgoing flag over
                // the same list.
                items(
                    count = messages.size,
                    key = { messages[it].eventId },
                    contentType = ItemContentTypeLookup({ it.outgoing }, messages),
                ) { itemContent(this, it) }
            }
            // The reply bar shows only while the target is among this contact's messages. Its id
            // is still passed to the next send even when no message matches.
            messages.firstOrNull { it.eventId == replyToEventId.value }?.let { target ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        target.body,
                        color = MaterialTheme.colorScheme.tertiary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Cancelling clears only the reply target and leaves the draft alone.
                    IconButton(onClick = { replyToEventId.value = null }, content = cancelReplyIcon)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = messagePlaceholderText,
                    modifier = Modifier.weight(1f).testTag("message_input"),
                )
                // The send action is built with the text and reply target as they are at click
                // time, and both fields are then cleared. The launched coroutine therefore still
                // sends the old values. Blank or whitespace-only text keeps the button disabled.
                IconButton(
                    onClick = {
                        scope.launch(block = NearAppSendTextAction(onSendMessage, contact, text, replyToEventId.value))
                        text = ""
                        replyToEventId.value = null
                    },
                    enabled = text.isNotBlank(),
                    content = sendIcon,
                )
            }
        }
    }
}

/**
 * Settings list. Each row reads state or a parameter and reports changes through callbacks, and
 * the last rows compare the installed build with the latest known release.
 */
@Composable
private fun SettingsScreen(
    state: NearMessagingState,
    onBack: () -> Unit,
    onEnableNotifications: (Boolean) -> Unit,
    systemNotificationsAllowed: Boolean,
    onOpenSystemNotificationSettings: () -> Unit,
    onCheckForUpdates: () -> Unit,
    themeMode: NearThemeMode,
    onThemeModeChange: (NearThemeMode) -> Unit,
    onLanguageTagChange: (String) -> Unit,
    onOpenLock: () -> Unit,
) {
    val context = LocalContext.current
    // Read from the package manager once per entry into composition. PackageInfoCompat returns the
    // long version code on every API level, so it compares directly with a release's versionCode.
    val installedVersionCode = remember {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }
    // Scaffold's insets are added to the list's own margins, so the first item sits 12 dp below
    // the top bar.
    Scaffold(topBar = { NearTopAppBar(stringResource(R.string.settings), onBack) }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 20.dp,
                end = 20.dp,
                top = padding.calculateTopPadding() + 12.dp,
                bottom = padding.calculateBottomPadding() + 20.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(content = notificationsHeader)
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.notification_channel_description), modifier = Modifier.weight(1f))
                    // The global switch mirrors state.notificationsEnabled and hands the new value
                    // straight to the callback.
                    Switch(
                        checked = state.notificationsEnabled,
                        onCheckedChange = onEnableNotifications,
                        modifier = Modifier.testTag("notifications_switch"),
                    )
                }
            }
            // The shortcut to the system notification settings appears only while the system
            // blocks notifications for the app.
            if (!systemNotificationsAllowed) {
                item { OutlinedButton(onClick = onOpenSystemNotificationSettings, content = openSystemNotificationSettingsButton) }
            }
            item(content = appearanceHeader)
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per enum constant, in declaration order. The when below has no
                    // else, so a new mode cannot compile until it gets a label.
                    NearThemeMode.entries.forEach { mode ->
                        FilterChip(
                            selected = mode == themeMode,
                            onClick = { onThemeModeChange(mode) },
                            label = {
                                Text(
                                    stringResource(
                                        when (mode) {
                                            NearThemeMode.SYSTEM -> R.string.theme_system
                                            NearThemeMode.LIGHT -> R.string.theme_light
                                            NearThemeMode.DARK -> R.string.theme_dark
                                        }
                                    )
                                )
                            },
                        )
                    }
                }
            }
            item(content = languageHeader)
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button passes a fixed language tag to the callback. The English and
                    // Russian tags are used by the language test.
                    OutlinedButton(onClick = { onLanguageTagChange("") }, content = languageSystemButton)
                    OutlinedButton(onClick = { onLanguageTagChange("en") }, content = languageEnglishButton)
                    OutlinedButton(onClick = { onLanguageTagChange("ru") }, content = languageRussianButton)
                }
            }
            item(content = securityHeader)
            item { OutlinedButton(onClick = onOpenLock, content = openLockScreenButton) }
            item(content = aboutHeader)
            item(content = versionText)
            // Branch order sets the priority. A running check hides an earlier failure or result,
            // and a failure hides a known release. When none applies, or the install is current,
            // the item is empty.
            item {
                val latest = state.latestAppVersion
                when {
                    state.versionCheckInProgress -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.size(8.dp))
                        Text(stringResource(R.string.checking_for_updates))
                    }
                    state.versionCheckFailed -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.update_check_failed), modifier = Modifier.weight(1f))
                        TextButton(onClick = onCheckForUpdates, content = tryAgainButton)
                    }
                    // A release shows only when its code is strictly higher. Installed 42 against
                    // latest 43 shows the download, while 42 against 42 shows nothing.
                    latest != null && latest.versionCode > installedVersionCode -> Column {
                        Text(stringResource(R.string.update_available, latest.versionName))
                        Button(
                            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.downloadUrl))) },
                            content = downloadUpdateButton,
                        )
                    }
                }
            }
            item(content = encryptionLibraryText)
        }
    }
}

/**
 * A full-screen surface with a lock icon, a title and an unlock button. It covers the other
 * screens only because NearApp draws it instead of them.
 */
@Composable
private fun LockScreen(onUnlock: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Outlined.Lock,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(64.dp),
            )
            Spacer(Modifier.height(20.dp))
            Text(stringResource(R.string.locked), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(24.dp))
            Button(onClick = onUnlock, content = unlockButton)
        }
    }
}
