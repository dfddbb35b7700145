/*
 * Robolectric tests that launch the real activity and fetch each JavaScript bridge registered on
 * its WebView by its script name. Each bridge is called as page script would call it. The effects
 * are checked through shadows: vibrator patterns, permission requests and the script sent back to
 * the page, started activities, clipboard reads, the SMS receiver, insets and share intents.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.VibratorManager
import android.provider.Settings
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.notifications.PushBridge
import com.example.otp.OtpBridge
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BridgesTest {

    /**
     * Runs after every test so activities and their pending frames end before the next test
     * starts.
     */
    @After
    fun tearDown() = AppHarness.closeAll()

    /**
     * Starts the activity and returns it with its only WebView.
     */
    private fun launch(): Pair<MainActivity, android.webkit.WebView> {
        val activity = AppHarness.launch().get()
        return activity to AppHarness.webView(activity)
    }

    /**
     * Looks up the object the activity registered under that script name. An unknown name gives
     * null, which fails on the cast.
     */
    private inline fun <reified T> bridge(webView: android.webkit.WebView, name: String) =
        shadowOf(webView).getJavascriptInterface(name) as T

    @Test
    fun hapticsPlayEffectsPulsesAndClampedShots() {
        val (activity, webView) = launch()
        val haptics = bridge<HapticBridge>(webView, "AndroidHaptics")
        val vibrator = shadowOf(activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // Reads Robolectric's static record of played effects by reflection. Being static, it
        // keeps entries from earlier calls, so the checks use the last entry or a size difference.
        fun segments() = ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments")
        // tap and light both expect the tick effect, medium the click, heavy the heavy click; the
        // trailing comma keeps one name from matching a longer one.
        listOf(haptics::tap to "TICK", haptics::light to "TICK", haptics::medium to "CLICK", haptics::heavy to "HEAVY_CLICK")
            .forEach { (call, effect) -> call(); assertTrue(segments().last().toString().contains("effect=$effect,")) }
        haptics.success()
        // success and error play fixed timing patterns, compared element by element.
        assertArrayEquals(longArrayOf(0, 25, 90, 40), vibrator.pattern)
        haptics.error()
        assertArrayEquals(longArrayOf(0, 55, 60, 55, 60, 90), vibrator.pattern)
        // vibrate clamps to 5 to 1000 ms: asking 0 plays 5, 300 plays 300, and 5000 plays 1000.
        listOf(0 to 5L, 300 to 300L, 5000 to 1000L).forEach { (asked, played) ->
            haptics.vibrate(asked)
            assertEquals(played, vibrator.milliseconds)
        }

        // Without a vibrator every call is a no-op. The duration stays at the 1000 left from the
        // last clamp case, and no effect segment is added.
        vibrator.setHasVibrator(false)
        val played = segments().size
        haptics.vibrate(700)
        haptics.heavy()
        haptics.error()
        assertEquals(1000L, vibrator.milliseconds)
        assertEquals(played, segments().size)
    }

    @Test
    fun pushBridgeReportsAsksAndOpensSettings() {
        val (activity, webView) = launch()
        val push = bridge<PushBridge>(webView, "AndroidPush")
        // No permission at launch, so the request goes to the system as a runtime permission
        // request.
        assertFalse(push.hasNotificationPermission())
        push.requestNotificationPermission()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(push.hasNotificationPermission())
        // Once granted, asking again reports true to the page through evaluated script; idle lets
        // that run.
        push.requestNotificationPermission()
        AppHarness.idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("onPermissionChanged(true)"))

        // Expects the app's own notification settings screen, named by package.
        push.openNotificationSettings()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // These three calls have no assertions; the test only needs them to return without
        // throwing.
        push.onUserLoggedIn()
        push.syncToken()
        push.onUserLoggedOut()
    }

    @Test
    fun otpBridgeReadsTheClipboardAndSmsCodesFillThePage() {
        val (activity, webView) = launch()
        val otp = bridge<OtpBridge>(webView, "AndroidOtp")
        // An empty clipboard reads as an empty string, not null.
        assertEquals("", otp.readClipboard())
        activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("sms", "483920"))
        assertEquals("483920", otp.readClipboard())

        // Finds the SMS receiver by its package prefix; singleOrNull gives null for no match and
        // also for several.
        fun smsReceiver() = shadowOf(activity.application).registeredReceivers
            .map { it.broadcastReceiver }.singleOrNull { it.javaClass.name.startsWith("com.example.otp") }
        assertNull(smsReceiver())
        // The receiver is registered only after the OTP verify page finishes loading.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://beta.learnapp.example/auth/otp/verify")
        AppHarness.idle()
        val consent = Intent("consent.screen")

        // One round: listen, deliver a retrieved broadcast with a consent intent, answer the
        // consent screen, then return the fill script if one was evaluated.
        fun sms(resultCode: Int, message: String?): String? {
            otp.listenForSms()
            AppHarness.idle()
            val retrieved = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent)
            // Calls the receiver directly with the broadcast, as the system would.
            smsReceiver()!!.onReceive(activity, retrieved)
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals("consent.screen", started.intent.action)
            // Page start evaluates its own script, so a fill script from an earlier round can no
            // longer be the last one evaluated and be read as this round's.
            shadowOf(webView).webViewClient.onPageStarted(webView, "https://beta.learnapp.example/auth/otp", null)
            // The consent result carries the SMS text; the result code decides whether it is read
            // at all.
            shadowOf(activity).receiveResult(started.intent, resultCode, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
            AppHarness.idle()
            return shadowOf(webView).lastEvaluatedJavascript.takeIf { it.contains("dentigoFillOtp") }
        }
        // A six-digit code is passed to the page's fill function as a quoted string.
        assertEquals("window.dentigoFillOtp && window.dentigoFillOtp(\"123456\");", sms(Activity.RESULT_OK, "Your code: 123456. Do not share it."))
        // Seven digits, no digits, or a cancelled consent all fill nothing.
        assertNull(sms(Activity.RESULT_OK, "Your code: 1234567"))
        assertNull(sms(Activity.RESULT_OK, "No code here"))
        assertNull(sms(Activity.RESULT_CANCELED, "Your code: 654321"))

        // Unregistering removes the receiver from the application again.
        activity.smsOtpManager.unregister()
        assertNull(smsReceiver())
    }

    @Test
    fun safeAreaAndShareBridges() {
        val (activity, webView) = launch()
        // Expected values are computed the same way as the bridge, so the check holds whatever
        // insets Robolectric supplies.
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
        val top = insets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        val bottom = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
        assertEquals("{\"top\":$top,\"bottom\":$bottom}", bridge<SafeAreaBridge>(webView, "AndroidSafeArea").getInsets())

        val share = bridge<ShareBridge>(webView, "AndroidShare")
        share.share("Streak", "I studied 5 days", "https://beta.learnapp.example/fa/goals")
        // Blank title and empty text, so only the link should be sent.
        share.share(" ", "", "https://beta.learnapp.example/fa/shop")
        // The bridge posts each start to the main looper; idle runs them.
        AppHarness.idle()
        // The shadow hands back the newest start first, so reversing puts the two intents in call
        // order.
        val sent = List(2) { shadowOf(activity).nextStartedActivity }.reversed().map {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            // The chooser wraps the real send intent as its EXTRA_INTENT.
            @Suppress("DEPRECATION") (it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!)
        }
        assertEquals(listOf(Intent.ACTION_SEND, Intent.ACTION_SEND), sent.map { it.action })
        assertEquals(listOf("text/plain", "text/plain"), sent.map { it.type })
        // A blank title leaves out the subject entirely rather than sending a blank one.
        assertEquals(listOf("Streak", null), sent.map { it.getStringExtra(Intent.EXTRA_SUBJECT) })
        assertEquals(
            listOf("I studied 5 days\nhttps://beta.learnapp.example/fa/goals", "https://beta.learnapp.example/fa/shop"),
            sent.map { it.getStringExtra(Intent.EXTRA_TEXT) },
        )
    }
}
