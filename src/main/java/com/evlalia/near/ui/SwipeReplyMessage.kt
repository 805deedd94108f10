/*
 * Draws one chat bubble and turns a horizontal drag into a reply. The drag shifts the bubble
 * through an offset, and releasing it resets the offset and may call onReply. Outgoing bubbles sit
 * at the end on the primary container colour, and incoming ones at the start. A quoted reply line
 * goes above the body, and a delivery label below it appears only on outgoing messages.
 */
package com.evlalia.near.ui

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.evlalia.near.R
import com.evlalia.near.messaging.ChatMessage
import com.evlalia.near.messaging.MessageDeliveryStatus
import kotlin.math.roundToInt

/**
 * Any sideways drag past the touch slop replies to the message when it is released. The bubble
 * follows the finger by at most 160 px and springs back.
 */
@Composable
fun SwipeReplyMessage(
    message: ChatMessage,
    replyMessage: ChatMessage?,
    onReply: () -> Unit,
) {
    // Drag position in pixels. Because it uses plain remember, each bubble starts at rest and a
    // drag in progress is not restored after recreation.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // The offset lambda reads dragOffset during placement, so the bubble moves without being
    // recomposed. Each delta is clamped, so a 200 px drag right stops at 160. A drag of −30 and
    // then +30 ends at exactly 0, which is the one release that does not reply.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .offset { IntOffset(dragOffset.roundToInt(), 0) }
            .draggable(
                state = rememberDraggableState { delta -> dragOffset = (dragOffset + delta).coerceIn(-160f, 160f) },
                orientation = Orientation.Horizontal,
                onDragStopped = {
                    if (dragOffset != 0f) onReply()
                    dragOffset = 0f
                },
            )
            // One node per message, as wide as the row, so the whole row takes the swipe.
            .semantics(mergeDescendants = true) {},
        contentAlignment = if (message.outgoing) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // widthIn caps long messages at 300 dp while short ones wrap their text.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (message.outgoing) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The quote appears only when the caller passes the replied-to message, and it is
                // cut to one line.
                replyMessage?.let {
                    Text(
                        it.body,
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(message.body)
                // A delivery status on an incoming message is ignored, and a null status shows no
                // label. Only READ uses the primary colour. The when has no else, so a new status
                // needs a string before this compiles.
                message.deliveryStatus?.takeIf { message.outgoing }?.let { status ->
                    Text(
                        stringResource(
                            when (status) {
                                MessageDeliveryStatus.SENT -> R.string.message_sent
                                MessageDeliveryStatus.DELIVERED -> R.string.message_delivered
                                MessageDeliveryStatus.READ -> R.string.message_read
                            }
                        ),
                        color = if (status == MessageDeliveryStatus.READ) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.align(Alignment.End),
                    )
                }
            }
        }
    }
}
