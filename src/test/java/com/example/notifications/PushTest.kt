/*
 * Exercises the push-notification side of the app under Robolectric. It checks the channels and
 * launcher-icon aliases set up at start, incoming Firebase data messages turned into notifications
 * and their tap intents, the token register and unregister calls made to a MockWebServer, and the
 * two primers shown on the home page. Each message goes through a DentigoMessagingService built
 * with setupService, and notifications are read back from the shadow NotificationManager. The
 * notification permission starts out denied and is granted per test. AppHarness.closeAll runs
 * after each test so that a launched activity does not carry over into the next one.
 */
package com.example.notifications

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.example.AppHarness
import com.example.MainActivity
import com.example.R
import com.example.widget.LauncherIconReceiver
import com.example.widget.StreakWidgetProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Both the channels and the posted notifications are read through this manager and its shadow.
     */
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Origin that a notification's relative deep link is expected to resolve against.
     */
    private val origin = "https://beta.learnapp.example"

    @After
    fun tearDown() = AppHarness.closeAll()

    /**
     * Enabled state of one of the activity-alias components that the launcher icon switches
     * between, named under the package.
     */
    private fun aliasState(name: String) =
        app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.example.$name"))

    /** Each message on its own millisecond: the notification id is the posting time. */
    private fun receive(vararg data: Pair<String, String>) {
        Thread.sleep(2)
        // A fresh service receives each message, carrying only a data payload and no notification
        // block, so the app builds every notification itself.
        Robolectric.setupService(DentigoMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(data.toMap()).build())
    }

    private fun posted(): List<Notification> = shadowOf(notifications).allNotifications

    @Test
    fun appStartCreatesChannelsFirebaseAndTheHappyIcon() {
        // Application start alone must create one channel per NotificationType, keyed by channel
        // id, with its name and description taken from that type's string resources.
        val channels = notifications.notificationChannels.associateBy { it.id }
        assertEquals(NotificationType.entries.size, channels.size)
        NotificationType.entries.forEach { type ->
            val channel = channels.getValue(type.channelId)
            assertEquals(app.getString(type.channelNameRes), channel.name)
            assertEquals(app.getString(type.channelDescRes), channel.description)
            // Only the streak-save and admin-purchase channels have high importance; every other
            // type must not.
            val high = type == NotificationType.STREAK_SAVE || type == NotificationType.ADMIN_PURCHASE
            assertEquals(type.name, high, channel.importance == NotificationManager.IMPORTANCE_HIGH)
        }
        // Start also has to initialise a Firebase app and enable the happy alias while the sad one
        // stays disabled.
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("MainActivityHappy"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("MainActivitySad"))

        // Leaves the sad alias enabled, so that each broadcast below can be checked for whether it
        // resets that alias.
        fun swapIcons() {
            app.packageManager.setComponentEnabledSetting(ComponentName(app, "com.example.MainActivitySad"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        }
        swapIcons()
        // A time-zone change leaves the sad alias enabled, while boot completion and package
        // replacement both disable it again.
        LauncherIconReceiver().onReceive(app, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("MainActivitySad"))
        listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED).forEach { action ->
            swapIcons()
            LauncherIconReceiver().onReceive(app, Intent(action))
            assertEquals(action, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("MainActivitySad"))
        }
    }

    @Test
    fun pushMessagesPostNotificationsThatOpenTheirDeepLink() {
        receive("type" to "streak_save", "title" to "Hi")
        // Without POST_NOTIFICATIONS the message is dropped rather than posted.
        assertTrue("nothing without the permission", posted().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // One message has every field plus a deep link, one has a blank title and an empty body
        // that must fall back to the type's default strings, and one has a type that differs only
        // in case.
        receive("type" to "streak_save", "title" to "Keep it", "body" to "Two hours left", "deep_link" to "fa/goals")
        receive("type" to "streak_save", "title" to " ", "body" to "")
        receive("type" to "Streak_Save")
        // Each expected notification is picked with single, so a duplicate or a missing post fails
        // the test; the differently cased type counts as unknown and lands in the general channel.
        val (saved, fallback, unknown) = posted().sortedBy { it.`when` }.let { list ->
            Triple(list.single { it.extras.getString(Notification.EXTRA_TITLE) == "Keep it" },
                list.single { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.notif_streak_save_title) },
                list.single { it.channelId == "dentigo_general" })
        }
        assertEquals("dentigo_streak_save", saved.channelId)
        assertEquals("Two hours left", saved.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.notif_streak_save_body), fallback.extras.getString(Notification.EXTRA_TEXT))
        // An unknown type is titled with the app name.
        assertEquals(app.getString(R.string.app_name), unknown.extras.getString(Notification.EXTRA_TITLE))

        // The intent stored in the content PendingIntent is launched as-is, and its relative deep
        // link must load under the origin.
        val tap = shadowOf(saved.contentIntent).savedIntent
        val activity = AppHarness.launch(intent = tap).get()
        assertEquals("$origin/fa/goals", shadowOf(AppHarness.webView(activity)).lastLoadedUrl)
    }

    @Test
    fun pushTokensAreRegisteredAndWithdrawnWithTheSession() {
        val server = MockWebServer()
        // Two queued 204 replies answer register and unregister in that order.
        server.enqueue(MockResponse().setResponseCode(204))
        server.enqueue(MockResponse().setResponseCode(204))
        server.start()
        val base = server.url("/").toString().trimEnd('/')
        // Points the client at this server; the finally block clears it so that later code sees
        // the default base again.
        System.setProperty("dentigo.api.base", base)
        try {
            // The session cookie set for the server's URL must be forwarded on the register
            // request.
            CookieManager.getInstance().setCookie(base, "session=s3cret")
            Robolectric.setupService(DentigoMessagingService::class.java).onNewToken("tok-1")
            // takeRequest waits up to five seconds, which allows the call to finish off the
            // calling thread; a request that never arrives fails at the !!.
            val register = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("POST /api/push/register", "${register.method} ${register.path}")
            assertEquals("session=s3cret", register.getHeader("Cookie"))
            // The register body carries the token and the platform, while the unregister body only
            // needs the token.
            val body = JSONObject(register.body.readUtf8())
            assertEquals("tok-1", body.getString("token"))
            assertEquals("android", body.getString("platform"))

            FcmTokenRegistrar.unregister(app, "tok-1")
            val unregister = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("/api/push/unregister", unregister.path)
            assertEquals("tok-1", JSONObject(unregister.body.readUtf8()).getString("token"))
        } finally {
            System.clearProperty("dentigo.api.base")
            server.shutdown()
        }
    }

    /**
     * Starts MainActivity with its page already on home, where the primers appear.
     */
    private fun launchOnHome() = AppHarness.launchOnPage("$origin/fa/home")

    @Test
    fun notificationPrimerAsksOnceAndTellsThePage() {
        val activity = launchOnHome()
        val webView = AppHarness.webView(activity)
        val primer = activity.getString(R.string.notification_primer_title)
        // With no permission yet, the notification primer shows on the first home launch.
        assertTrue(AppHarness.texts(activity).contains(primer))

        // Allow must request exactly POST_NOTIFICATIONS; the test then grants it and delivers the
        // result callback itself.
        AppHarness.click(activity, activity.getString(R.string.notification_primer_allow))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        AppHarness.idle()
        // After the result, the page is told through JavaScript, the notification primer closes
        // and the widget primer follows.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("onPermissionChanged(true)"))
        assertFalse(AppHarness.texts(activity).contains(primer))
        assertTrue(AppHarness.texts(activity).contains(activity.getString(R.string.widget_primer_title)))

        // A new launch with the permission denied must not show the primer again, so an answer is
        // remembered beyond the activity.
        AppHarness.closeAll()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(AppHarness.texts(launchOnHome()).contains(primer))
    }

    @Test
    fun laterClosesThePrimersAndAddPinsTheWidgetOnce() {
        // Looks up, without creating one, a broadcast PendingIntent with request code 42 and
        // action PINNED; it is non-null only if the app has already created a matching one.
        val pin = { PendingIntent.getBroadcast(app, 42, Intent(app, StreakWidgetProvider::class.java).setAction("PINNED"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) }
        // The launcher is made to report pin support, so that the add button can take its pinning
        // path.
        shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        var activity = launchOnHome()
        // Later closes the notification primer without any permission request and moves on to the
        // widget primer.
        AppHarness.click(activity, activity.getString(R.string.primer_later))
        assertNull(shadowOf(activity).lastRequestedPermission)
        val widgetPrimer = activity.getString(R.string.widget_primer_title)
        assertTrue(AppHarness.texts(activity).contains(widgetPrimer))
        AppHarness.click(activity, activity.getString(R.string.widget_primer_add))
        assertFalse(AppHarness.texts(activity).contains(widgetPrimer))
        assertNotNull(pin())

        // On the next launch, with the permission granted and both primers already handled,
        // nothing at all is on screen.
        AppHarness.closeAll()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity = launchOnHome()
        assertEquals(emptyList<String>(), AppHarness.texts(activity))
    }

    @Test
    fun serverIdsMatchExactlyAndPermissionIsOnlyAskedFromApi33() {
        // Server ids map to types only on an exact match; a case change, whitespace, a channel id
        // or missing input all give GENERAL.
        assertEquals(NotificationType.HEARTS_FULL, NotificationType.fromServerId("hearts_full"))
        assertEquals(NotificationType.COME_BACK, NotificationType.fromServerId("come_back"))
        listOf(null, "", " ", "Hearts_Full", "hearts_full ", "dentigo_hearts")
            .forEach { assertEquals("$it", NotificationType.GENERAL, NotificationType.fromServerId(it)) }

        // At the test's SDK level, a denied permission reads as false, while at S_V2 the helper
        // reports true without a grant.
        assertFalse(NotificationPermissionHelper.hasPermission(app))
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            assertTrue(NotificationPermissionHelper.hasPermission(app))
        } finally {
            // Sets SDK_INT to VANILLA_ICE_CREAM afterwards, so that later tests run at that level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(NotificationPermissionHelper.hasPermission(app))
    }
}
