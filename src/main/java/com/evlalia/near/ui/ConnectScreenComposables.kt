/*
 * Reusable Compose content lambdas for the connect screen's buttons and a trailing chevron. Each
 * label is read through stringResource, so the text follows the active locale. The RowScope
 * receiver lets these lambdas be passed straight into a Material3 Button content slot.
 */
package com.evlalia.near.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.evlalia.near.R

/**
 * The icon, the spacer and the label follow the Material3 leading-icon button layout, with
 * ButtonDefaults.IconSpacing between icon and text; the icon's null content description leaves the
 * text label as the only thing announced.
 */
internal val shareInvitationButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Share, null)
    Spacer(Modifier.size(ButtonDefaults.IconSpacing))
    Text(stringResource(R.string.share_invitation))
}

internal val doneButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.done))
}

internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}

internal val acceptInvitationButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.accept_invitation))
}

/**
 * Has no RowScope receiver, so it fits a plain composable slot rather than a button's content.
 */
internal val chevronRightIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ChevronRight, null)
}
