package com.example

import android.appwidget.AppWidgetManager
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.widget.StreakApiClient
import com.example.widget.StreakWidgetProvider
import com.example.notifications.DentigoMessagingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app with Robolectric as its Android host, its WebView standing in for the renderer:
 * `mvn test -Dtest=StartApp [-Ddentigo.deep_link=fa/goals] [-Ddentigo.api.base=http://127.0.0.1:8089]
 * [-Ddentigo.session=demo-session] [-Ddentigo.push_token=TOKEN]`. With a session, the host also plays
 * the page's login (the session cookie) and the launcher's part (a placed streak widget); with a push
 * token, Firebase's part (a new token handed to the messaging service). Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val session = System.getProperty("dentigo.session")
        val widget = session?.let {
            CookieManager.getInstance().setCookie(StreakApiClient.API_BASE, "session=$it")
            shadowOf(AppWidgetManager.getInstance(ApplicationProvider.getApplicationContext()))
                .createWidget(StreakWidgetProvider::class.java, R.layout.widget_streak)
        }
        val activity = AppHarness.launch(System.getProperty("dentigo.deep_link")).get()
        val webView = AppHarness.webView(activity)
        val url = shadowOf(webView).lastLoadedUrl
        println("Loaded URL: $url")
        AppHarness.finishPage(webView, url)
        AppHarness.idle(3000)
        println("Screen state: ${activity.viewModel.uiState.value}")
        println("On screen: ${AppHarness.texts(activity)}")
        System.getProperty("dentigo.push_token")?.let {
            Robolectric.setupService(DentigoMessagingService::class.java).onNewToken(it)
        }
        widget?.let { id ->
            Thread.sleep(1000)
            AppHarness.idle(1000)
            val view = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(id)
            val ids = listOf(R.id.widget_streak_count, R.id.widget_status, R.id.day0_label, R.id.day1_label,
                R.id.day2_label, R.id.day3_label, R.id.day4_label, R.id.day5_label, R.id.day6_label)
            println("Streak widget: ${ids.map { view.findViewById<TextView>(it)!!.text }}")
            val circles = listOf(R.id.day0_circle, R.id.day1_circle, R.id.day2_circle, R.id.day3_circle,
                R.id.day4_circle, R.id.day5_circle, R.id.day6_circle).map {
                activity.resources.getResourceEntryName(shadowOf(view.findViewById<ImageView>(it)!!.drawable).createdFromResId)
            }
            println("Week, Saturday to Friday: $circles")
        }
    }
}
