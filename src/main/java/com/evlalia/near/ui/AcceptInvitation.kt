package com.evlalia.near.ui

import androidx.compose.runtime.MutableState
import com.evlalia.near.connect.NearInvitation
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun acceptInvitation(
    onConnected: (String) -> Unit,
    onAcceptInvitation: suspend (NearInvitation) -> String,
    invitation: NearInvitation,
    connectionError: MutableState<String?>,
    isConnecting: MutableState<Boolean>,
) {
    // Any exception but cancellation sets connectionError; isConnecting is cleared on both
    // outcomes, and a cancelled caller then stops.
    runCatching {
        onAcceptInvitation(invitation)
    }.onSuccess(onConnected)
        .onFailure { if (it !is CancellationException) connectionError.value = it.message }
    isConnecting.value = false
    currentCoroutineContext().ensureActive()
}
