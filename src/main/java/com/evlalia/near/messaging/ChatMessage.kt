/*
 * One conversation message. Outgoing messages default to SENT delivery status and incoming ones to
 * null.
 */
package com.evlalia.near.messaging

data class ChatMessage(
    val eventId: String,
    val contactDeviceId: String,
    val body: String,
    val sentAt: Long,
    val outgoing: Boolean,
    val deliveryStatus: MessageDeliveryStatus? = if (outgoing) MessageDeliveryStatus.SENT else null,
    val readReceiptSent: Boolean = false,
    val replyToEventId: String? = null,
)
