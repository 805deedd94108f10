/*
 * Declares wake-token registration and showing or cancelling a message notification.
 */
package com.evlalia.near.domain.notification

interface NotificationGateway {
    suspend fun registerWakeToken(token: String)
    fun showNeutralMessageNotification()
    fun cancelMessageNotification()
}
