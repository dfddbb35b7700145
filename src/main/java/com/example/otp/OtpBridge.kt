package com.example.otp

import android.app.Activity
import android.content.ClipboardManager
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.example.MainActivity

/**
 * JavaScript bridge for the WebView: reads the clipboard's current text and starts
 * listening for an SMS one-time password.
 */
class OtpBridge(private val activity: Activity) {

    @JavascriptInterface
    fun readClipboard(): String {
        return try {
            val cm = activity.getSystemService(Activity.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.primaryClip?.getItemAt(0)?.coerceToText(activity)?.toString() ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /** Spin up the SMS Retriever listener so an incoming OTP fills the web page. */
    @JavascriptInterface
    fun listenForSms() {
        Handler(Looper.getMainLooper()).post {
            (activity as? MainActivity)?.smsOtpManager?.startListening()
        }
    }
}
