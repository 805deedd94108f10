package com.evlalia.near.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun createInvitation(
    onCreateInvitation: suspend () -> String,
    invitationPayload: MutableState<String?>,
    errorMessage: MutableIntState,
    stepName: MutableState<String>,
    connectionError: MutableState<String?>,
    isConnecting: MutableState<Boolean>,
) {
    // Success stores the payload, resets errorMessage to 0 and moves to INVITATION. Failure only
    // sets connectionError.
    runCatching {
        onCreateInvitation()
    }.onSuccess { payload ->
        invitationPayload.value = payload
        errorMessage.intValue = 0
        // Name of the invitation step
        stepName.value = "INVITATION"
    }.onFailure { error -> connectionError.value = error.message }
    isConnecting.value = false
}
