/*
 * The app's push entry point: shows each data message as a notification of its type and hands
 * new tokens to the API server.
 */
package com.example.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DentigoMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        NotificationHelper.show(
            this,
            NotificationType.fromServerId(data["type"]),
            data["title"]?.takeIf { it.isNotBlank() } ?: message.notification?.title,
            data["body"]?.takeIf { it.isNotBlank() } ?: message.notification?.body,
            data["deep_link"],
        )
    }

    override fun onNewToken(token: String) {
        FcmTokenRegistrar.syncToken(this, token)
    }
}
