/*
 * Suspend action that sends a text by passing the contact's deviceId, the body and the optional
 * reply-target id, in that order, to the injected send callback.
 */
package com.evlalia.near.ui

import com.evlalia.near.messaging.NearContact
import kotlinx.coroutines.CoroutineScope

internal class NearAppSendTextAction(
    private val onSendText: suspend (String, String, String?) -> Unit,
    private val contact: NearContact,
    private val body: String,
    private val replyTo: String?,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        return onSendText(contact.deviceId, body, replyTo)
    }
}
