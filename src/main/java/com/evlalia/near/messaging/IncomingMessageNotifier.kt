/*
 * Only notify must be implemented; cancel and cancelAll default to doing nothing.
 */
package com.evlalia.near.messaging

fun interface IncomingMessageNotifier {
    fun notify(contactDeviceId: String)
    fun cancel(contactDeviceId: String) = Unit
    fun cancelAll() = Unit
}
