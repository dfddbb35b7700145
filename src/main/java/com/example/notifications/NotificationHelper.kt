/*
 * Registers one notification channel per NotificationType and posts notifications on them that
 * reopen MainActivity, carrying the type's serverId and an optional deep link. On API 26 and
 * later, createChannels has to run before show, because the builder only names a channel id. show
 * drops the notification silently when permission is missing.
 */
package com.example.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.MainActivity
import com.example.R

object NotificationHelper {

    /**
     * Shared group key, so notifications of every type bundle together.
     */
    private const val NOTIFICATION_GROUP = "dentigo_notifications"

    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        NotificationType.entries.forEach { type ->
            val importance =
                if (type.isUrgent) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(
                type.channelId,
                context.getString(type.channelNameRes),
                importance
            ).apply {
                description = context.getString(type.channelDescRes)
                enableVibration(true)
            }
            // Creating a channel id that already exists doesn't fail, so this can run on every
            // start; the importance chosen here stays fixed once the channel exists.
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * The default id is the time in milliseconds modulo Int.MAX_VALUE, which always fits an Int;
     * reusing an id replaces the earlier notification with that id.
     */
    fun show(
        context: Context,
        type: NotificationType,
        title: String?,
        body: String?,
        deepLink: String? = null,
        notificationId: Int = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
    ) {
        if (!NotificationPermissionHelper.hasPermission(context)) return

        // A null, empty or whitespace-only title or body falls back to the type's default string
        // resource.
        val resolvedTitle = title?.takeIf { it.isNotBlank() }
            ?: context.getString(type.defaultTitleRes)
        val resolvedBody = body?.takeIf { it.isNotBlank() }
            ?: context.getString(type.defaultBodyRes)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE, type.serverId)
            deepLink?.let { putExtra(MainActivity.EXTRA_DEEP_LINK, it) }
        }

        // The id doubles as the request code, so FLAG_UPDATE_CURRENT refreshes only this
        // notification's extras and never another's.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, type.channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(resolvedTitle)
            .setContentText(resolvedBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(resolvedBody))
            .setPriority(
                if (type.isUrgent) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT
            )
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setGroup(NOTIFICATION_GROUP)
            .build()

        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }
}
