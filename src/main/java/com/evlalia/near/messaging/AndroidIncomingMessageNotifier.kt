/*
 * Posts, cancels and clears Android notifications for new messages, with one notification per
 * contact device. notify makes sure the messages channel exists, then checks the runtime
 * permission, the app-level switch and the channel's importance before posting. Tapping the
 * notification reopens MainActivity. The notification id is contactDeviceId.hashCode(), so cancel,
 * given the same device id, computes the same id and removes the notification notify posted for
 * that contact.
 */
package com.evlalia.near.messaging

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.evlalia.near.MainActivity
import com.evlalia.near.R

class AndroidIncomingMessageNotifier(private val context: Context) : IncomingMessageNotifier {
    override fun notify(contactDeviceId: String) {
        // The channel is created before the check because areNotificationsAllowed returns false
        // while the channel does not exist yet.
        ensureChannel()
        if (!areNotificationsAllowed()) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // SINGLE_TOP reuses a MainActivity already at the top of the task instead of stacking a
        // new one.
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 is used for every contact, so all contacts share one PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE satisfies the mutability flag that
        // Android 12+ targets require.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_near)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notification_new_message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()
        manager.notify(contactDeviceId.hashCode(), notification)
    }

    override fun cancel(contactDeviceId: String) {
        context.getSystemService(NotificationManager::class.java).cancel(contactDeviceId.hashCode())
    }

    override fun cancelAll() {
        context.getSystemService(NotificationManager::class.java).cancelAll()
    }

    /**
     * Creating a channel whose id already exists is allowed and keeps any importance the user
     * changed, so calling this before every notify is harmless. The legacy channel id is deleted
     * each time as well.
     */
    fun ensureChannel() {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_messages),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notification_channel_description)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
        manager.deleteNotificationChannel(LEGACY_CHANNEL_ID)
    }

    /**
     * Returns true only when all three gates pass: POST_NOTIFICATIONS is granted on Android 13+,
     * notifications are enabled for the app, and the messages channel exists with an importance
     * other than NONE.
     */
    fun areNotificationsAllowed(): Boolean {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val channel = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(CHANNEL_ID)
        return channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    companion object {
        /**
         * The channel id is versioned, and ensureChannel removes the older unversioned id.
         */
        const val CHANNEL_ID = "near-messages-v2"
        private const val LEGACY_CHANNEL_ID = "near-messages"
    }
}
