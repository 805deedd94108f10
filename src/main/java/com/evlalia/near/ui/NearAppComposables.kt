/*
 * Shared UI fragments for the app's screens, stored as top-level composable lambdas: a title,
 * icons, button labels and section headers for a settings list. The receiver type decides where
 * each one fits: RowScope lambdas fill Button content, LazyItemScope lambdas are lazy-list items,
 * and plain lambdas suit icon or title slots. Because they are top-level values, callers pass the
 * same lambda instance on every recomposition instead of building a new one per call. All visible
 * text goes through stringResource, so it follows the active locale.
 */
package com.evlalia.near.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evlalia.near.R

/**
 * Bold app name, sized for a title slot.
 */
internal val appNameTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold)
}

/**
 * Icon-only controls carry a content description string so accessibility services can announce
 * them; icons that sit next to a text label pass null instead.
 */
internal val settingsIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Settings, stringResource(R.string.settings))
}

internal val retryButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.retry))
}

/**
 * Same icon, spacer and label layout as connectAnotherPersonButton below; only the string resource
 * differs.
 */
internal val connectButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.QrCode2, null)
    Spacer(Modifier.size(ButtonDefaults.IconSpacing))
    Text(stringResource(R.string.connect))
}

internal val connectAnotherPersonButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.QrCode2, null)
    Spacer(Modifier.size(ButtonDefaults.IconSpacing))
    Text(stringResource(R.string.connect_another_person))
}

internal val chatToolsIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Tune, stringResource(R.string.chat_tools))
}

internal val cancelReplyIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, stringResource(R.string.cancel_reply))
}

internal val messagePlaceholderText: @Composable () -> Unit = {
    Text(stringResource(R.string.message_placeholder))
}

/**
 * The AutoMirrored variant flips horizontally in right-to-left layouts, so the arrow still points
 * along the reading direction.
 */
internal val sendIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.Send, stringResource(R.string.send))
}

/**
 * Unlike the appearance, language, security and about headers, this header has no 8 dp Spacer
 * above its title.
 */
internal val notificationsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.notifications),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

internal val openSystemNotificationSettingsButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.open_system_notification_settings))
}

/**
 * The 8 dp Spacer puts a gap between this header and the item above it; the same titleMedium bold
 * style is repeated across all section headers.
 */
internal val appearanceHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.appearance),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

internal val languageHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.language),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Text-only labels for the three language choices, with no icon and no spacing slot.
 */
internal val languageSystemButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.language_system))
}

internal val languageEnglishButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.language_english))
}

internal val languageRussianButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.language_russian))
}

internal val securityHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.security),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

internal val openLockScreenButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Lock, null)
    Spacer(Modifier.size(ButtonDefaults.IconSpacing))
    Text(stringResource(R.string.open_lock_screen))
}

internal val aboutHeader: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
    Text(
        stringResource(R.string.about),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * The version_format resource gets the literal "0.2.6" as its format argument, so the version
 * shown comes from this string; onSurfaceVariant mutes it next to the header text.
 */
internal val versionText: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.version_format, "0.2.6"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

internal val downloadUpdateButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.download_update))
}

internal val tryAgainButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.try_again))
}

/**
 * bodySmall with onSurfaceVariant makes this the least prominent text in the about section.
 */
internal val encryptionLibraryText: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.encryption_library),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

internal val unlockButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.unlock))
}

/**
 * A shared empty body for a RowScope slot that must be filled but should draw nothing.
 */
internal val emptyRowContent: @Composable RowScope.() -> Unit = {}

/**
 * AutoMirrored, like sendIcon, so the back arrow flips in right-to-left layouts; the content
 * description makes this icon-only control announceable.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, stringResource(R.string.back))
}
