/*
 * Renders one row of a conversation list: it takes the message at the given index, looks up the
 * message it answers among the loaded messages, and hands both to SwipeReplyMessage with a reply
 * callback.
 */
package com.evlalia.near.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evlalia.near.messaging.ChatMessage

internal class ConversationItemContent(
    private val items: List<ChatMessage>,
    private val messages: List<ChatMessage>,
    private val replyToEventId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // The message this one replies to, if it is in the loaded list
        val replyMessage = messages.firstOrNull { it.eventId == message.replyToEventId }
        // The callback is rebuilt only when the message or the shared state changes, and calling
        // it makes this message the current reply target.
        val onReply = remember(message, replyToEventId) {
            { replyToEventId.value = message.eventId }
        }
        SwipeReplyMessage(
            message = message,
            replyMessage = replyMessage,
            onReply = onReply,
        )
    }
}
