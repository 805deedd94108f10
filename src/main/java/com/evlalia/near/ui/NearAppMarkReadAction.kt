/*
 * Suspend action that marks one contact's conversation as read by passing that contact's deviceId
 * to the injected callback.
 */
package com.evlalia.near.ui

import com.evlalia.near.messaging.NearContact
import kotlinx.coroutines.CoroutineScope

internal class NearAppMarkReadAction(
    private val onMarkConversationRead: suspend (String) -> Unit,
    private val contact: NearContact,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        return onMarkConversationRead(contact.deviceId)
    }
}
