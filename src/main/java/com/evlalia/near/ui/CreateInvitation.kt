package com.evlalia.near.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun createInvitation(
    onCreateInvitation: suspend () -> String,
    invitationPayload: MutableState<String?>,
    errorRes: MutableIntState,
    stepName: MutableState<String>,
    connectionError: MutableState<String?>,
    isConnecting: MutableState<Boolean>,
) {
    // Success stores the payload, resets errorRes to 0 and moves to INVITATION. Failure only
    // sets connectionError. Cancellation is no failure: the caller stops once the flag is cleared.
    runCatching {
        onCreateInvitation()
    }.onSuccess { payload ->
        invitationPayload.value = payload
        errorRes.intValue = 0
        // Name of the invitation step
        stepName.value = "INVITATION"
    }.onFailure { error -> if (error !is CancellationException) connectionError.value = error.message }
    isConnecting.value = false
    currentCoroutineContext().ensureActive()
}
