/*
 * Runs one SMS user-consent cycle at a time and pushes any six-digit code it finds into a WebView.
 * startListening registers a receiver for the retrieved-SMS broadcast and asks Play services to
 * begin consent; the receiver launches the consent intent, and the result callback extracts the
 * code and hands it to deliver. The listening flag is cleared after each broadcast, on a failed
 * start, or by unregister, which lets a later startListening begin a new cycle. attachWebView must
 * be called before a code arrives, or the code is dropped.
 */
package com.example.otp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * SMS Retriever user-consent flow: when an SMS is retrieved, the consent intent is launched,
 * and a 6-digit code extracted from the returned message is forwarded to the attached WebView.
 */
class SmsOtpManager(private val activity: ComponentActivity) {

    private var webView: WeakReference<WebView>? = null
    private var receiver: BroadcastReceiver? = null
    private var listening = false

    /**
     * AndroidX requires result launchers to be registered before the activity is started, so this
     * manager must be constructed early in the activity's lifecycle.
     */
    private val consentLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // If the data or the extra is missing, the empty string matches nothing and no code is
            // delivered.
            val message = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty()
            extractCode(message)?.let { deliver(it) }
        }
    }

    fun attachWebView(view: WebView) {
        webView = WeakReference(view)
    }

    /** Begin the consent flow for an incoming OTP. Safe to call repeatedly. */
    fun startListening() {
        // Repeated calls while a cycle is pending return here instead of starting overlapping
        // consent requests.
        if (listening) return
        listening = true
        registerReceiver()
        SmsRetriever.getClient(activity).startSmsUserConsent(null)
            .addOnFailureListener { listening = false }
    }

    fun unregister() {
        listening = false
        receiver?.let {
            try { activity.unregisterReceiver(it) } catch (_: Exception) {}
        }
        receiver = null
    }

    private fun registerReceiver() {
        // The receiver stays registered between cycles and is reused, until unregister clears it.
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                val extras = intent?.extras ?: return
                // A broadcast without a readable status is ignored and leaves listening set.
                val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
                if (status.statusCode == CommonStatusCodes.SUCCESS) {
                    @Suppress("DEPRECATION")
                    val consent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                    } else {
                        extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                    }
                    if (consent != null) {
                        // A failed launch is swallowed, so that SMS yields no code.
                        try { consentLauncher.launch(consent) } catch (_: Exception) {}
                    }
                }
                // Cleared for every status, including timeouts, so the next startListening can
                // restart the flow.
                listening = false
            }
        }
        receiver = r
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The broadcast comes from Play services, so the receiver must be exported; the
            // sender permission restricts who may deliver it.
            activity.registerReceiver(r, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            activity.registerReceiver(r, filter, SmsRetriever.SEND_PERMISSION, null)
        }
    }

    /**
     * The lookarounds reject longer digit runs; for example, "ref 1234567, code 482913" yields
     * "482913".
     */
    private fun extractCode(message: String): String? =
        Regex("(?<!\\d)(\\d{6})(?!\\d)").find(message)?.groupValues?.get(1)

    private fun deliver(code: String) {
        // The page function is called only if it is defined, with the code passed as a quoted JSON
        // string.
        val js = "window.dentigoFillOtp && window.dentigoFillOtp(${JSONObject.quote(code)});"
        // If the WebView has been garbage-collected, the code is silently dropped.
        webView?.get()?.let { view ->
            view.post { view.evaluateJavascript(js, null) }
        }
    }
}
