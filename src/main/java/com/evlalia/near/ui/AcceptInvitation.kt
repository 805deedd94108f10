package com.evlalia.near.ui

import androidx.compose.runtime.MutableState
import com.evlalia.near.connect.NearInvitation

suspend fun acceptInvitation(
    onConnected: (String) -> Unit,
    onAcceptInvitation: suspend (NearInvitation) -> String,
    invitation: NearInvitation,
    connectionError: MutableState<String?>,
    isConnecting: MutableState<Boolean>,
) {
    // Any exception sets connectionError; isConnecting is cleared on both outcomes.
    runCatching {
        onAcceptInvitation(invitation)
    }.onSuccess(onConnected)
        .onFailure { connectionError.value = it.message }
    isConnecting.value = false
}
