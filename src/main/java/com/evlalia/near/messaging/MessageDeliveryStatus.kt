/*
 * Delivery states of a message. ChatMessage starts outgoing messages at SENT.
 */
package com.evlalia.near.messaging

enum class MessageDeliveryStatus { SENT, DELIVERED, READ }
