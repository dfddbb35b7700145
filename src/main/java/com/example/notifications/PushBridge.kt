/*
 * Exposes notification controls to JavaScript in a WebView: checking and requesting permission,
 * opening the system settings page, and sending or withdrawing the push token through
 * FcmTokenRegistrar. Bridge calls arrive off the main thread, so anything that touches the UI is
 * posted with runOnUiThread.
 */
package com.example.notifications

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface
import com.example.MainActivity
import com.google.firebase.messaging.FirebaseMessaging

class PushBridge(private val activity: Activity) {

    @JavascriptInterface
    fun hasNotificationPermission(): Boolean =
        NotificationPermissionHelper.hasPermission(activity)

    @JavascriptInterface
    fun requestNotificationPermission() {
        activity.runOnUiThread {
            (activity as? MainActivity)?.requestNotificationPermissionFromWeb()
        }
    }

    @JavascriptInterface
    fun openNotificationSettings() {
        activity.runOnUiThread {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            }
            activity.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun onUserLoggedIn() {
        requestPermissionAndSync()
    }

    @JavascriptInterface
    fun syncToken() {
        fetchAndRegisterToken()
    }

    @JavascriptInterface
    fun onUserLoggedOut() {
        // Reads the current token asynchronously and hands it to unregister only if the fetch
        // succeeds; a failed fetch does nothing.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            FcmTokenRegistrar.unregister(activity, token)
        }
    }

    private fun requestPermissionAndSync() {
        // Without the grant on API 33 and later, this returns without fetching the token and
        // without asking for permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!NotificationPermissionHelper.hasPermission(activity)) {
                return
            }
        }
        fetchAndRegisterToken()
    }

    private fun fetchAndRegisterToken() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            FcmTokenRegistrar.syncToken(activity, token)
        }
    }
}
