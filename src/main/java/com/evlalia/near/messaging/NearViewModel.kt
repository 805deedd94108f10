/*
 * Exposes the messaging repository's state to the UI and forwards user actions to it, after
 * building the repository from secure storage, a relay client and a notifier. Construction at once
 * initializes the repository and starts polling, and refresh reruns that same path. Failures from
 * sending, read marks, polling and update checks go to the repository's error reporting instead of
 * being thrown. Invitation calls let exceptions reach the caller.
 */
package com.evlalia.near.messaging

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evlalia.near.connect.NearInvitation
import com.evlalia.near.security.SecureStorage
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NearViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = NearMessagingRepository(
        storage = SecureStorage(application),
        relay = AzureRelayClient(
            relayUrl = "https://near-api.example/api",
        ),
        notifier = AndroidIncomingMessageNotifier(application),
    )
    val state: StateFlow<NearMessagingState> = repository.state
    /**
     * Stops refresh from starting a second endless poll loop when it reruns connectAndPoll.
     */
    private var pollingStarted = false
    private val errors = CoroutineExceptionHandler { _, throwable -> repository.reportError(throwable) }

    init {
        connectAndPoll()
    }

    suspend fun createInvitation(): String  =
        repository.createInvitation()

    suspend fun acceptInvitation(invitation: NearInvitation): String =
        repository.acceptInvitation(invitation)

    suspend fun sendText(contactDeviceId: String, body: String, replyToEventId: String?) {
        runCatching { repository.sendText(contactDeviceId, body, replyToEventId) }
            .onFailure { repository.reportError(it) }
    }

    suspend fun markConversationRead(contactDeviceId: String) {
        runCatching { repository.markConversationRead(contactDeviceId) }
            .onFailure { repository.reportError(it) }
    }

    fun refresh(): Job =
        connectAndPoll()

    fun checkForUpdates(): Job =
        viewModelScope.launch(errors) {
            repository.checkForUpdates()
        }

    fun clearError() = repository.clearError()
    fun setNotificationsEnabled(enabled: Boolean) = repository.setNotificationsEnabled(enabled)
    fun setContactNotificationsEnabled(contactDeviceId: String, enabled: Boolean) =
        repository.setContactNotificationsEnabled(contactDeviceId, enabled)
    private fun connectAndPoll(): Job =
        viewModelScope.launch(errors) {
            runCatching {
                repository.initialize()
                // The endless poll loop is started only once per view model
                if (!pollingStarted) {
                    pollingStarted = true
                    // This is a child of the outer launch, so it starts only after initialize
                    // succeeds. Its failures reach the errors handler through the parent, not
                    // runCatching.
                    launch { repository.pollForever() }
                }
                // One immediate poll on every call, whether or not the loop was just started.
                repository.pollOnce()
            }.onFailure { repository.reportError(it) }
        }
}
