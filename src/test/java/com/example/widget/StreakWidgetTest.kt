/*
 * Tests the streak home-screen widget end to end against a MockWebServer. It covers
 * StreakApiClient fetching the streak with the session cookie, StreakCache keeping snapshots in
 * shared preferences, and StreakWidgetProvider drawing them into a placed widget and opening the
 * app on tap. Each test gets a fresh server whose URL is published through the dentigo.api.base
 * property before the test and cleared after it, together with closing any launched activity.
 * Widget contents are read from the shadow AppWidgetManager's views. Refreshes apply their views
 * from background work, so checks on fetched state go through AppHarness.waitFor instead of a
 * single read.
 */
package com.example.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.AppHarness
import com.example.MainActivity
import com.example.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreakWidgetTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private lateinit var base: String

    /**
     * A three-day week with the middle day not done and the last one marked today; the widget has
     * seven day slots, so the fourth slot onward is expected to be empty.
     */
    private val streakJson = """{"current_streak":5,"max_streak":9,"last_activity_date":"2026-12-16",
        "studied_today":true,"mascot_state":"happy","week":[
        {"date":"2026-12-12","label":"ش","done":true,"is_today":false},
        {"date":"2026-12-13","label":"ی","done":false,"is_today":false},
        {"date":"2026-12-14","label":"د","done":true,"is_today":true}]}"""

    @Before
    fun startServer() {
        server.start()
        // The base loses its trailing slash so paths such as /api/streak join cleanly; logIn sets
        // its cookie on this same URL.
        base = server.url("/").toString().trimEnd('/')
        System.setProperty("dentigo.api.base", base)
    }

    @After
    fun stopServer() {
        AppHarness.closeAll()
        System.clearProperty("dentigo.api.base")
        server.shutdown()
    }

    private fun logIn() = CookieManager.getInstance().setCookie(base, "session=s3cret")

    private fun respond(vararg responses: MockResponse) = responses.forEach { server.enqueue(it) }

    private fun json(body: String) = MockResponse().setBody(body).setHeader("Content-Type", "application/json")

    /**
     * Blocks on the suspend fetch so that its result can be compared directly.
     */
    private fun fetch() = runBlocking { StreakApiClient.fetch(app) }

    private fun placeWidget() = shadowOf(AppWidgetManager.getInstance(app))
        .createWidget(StreakWidgetProvider::class.java, R.layout.widget_streak)

    private fun widget(id: Int) = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    /**
     * Resource id the image was created from, or null when the ImageView has no drawable.
     */
    private fun image(view: View, id: Int) = view.findViewById<ImageView>(id)!!.drawable?.let { shadowOf(it).createdFromResId }

    /**
     * Everything the fetched-state check compares at once: the count and status texts, the first
     * four day labels and circles, the first and third check images, and the visibility of the
     * first four checks.
     */
    private fun shown(view: View) = listOf(
        text(view, R.id.widget_streak_count), text(view, R.id.widget_status),
        listOf(R.id.day0_label, R.id.day1_label, R.id.day2_label, R.id.day3_label).map { text(view, it) },
        days.take(4).map { image(view, it) },
        listOf(image(view, R.id.day0_check), image(view, R.id.day2_check)),
        listOf(R.id.day0_check, R.id.day1_check, R.id.day2_check, R.id.day3_check).map { view.findViewById<View>(it)!!.visibility },
    )

    private val days = listOf(R.id.day0_circle, R.id.day1_circle, R.id.day2_circle, R.id.day3_circle,
        R.id.day4_circle, R.id.day5_circle, R.id.day6_circle)

    @Test
    fun placedWidgetShowsTheCacheThenTheFetchedStreak() {
        // A cached streak of three with no study today, shown before any fetch completes.
        StreakCache.save(app, StreakSnapshot(3, 3, null, false, StreakSnapshot.defaultWeek(), loggedIn = true))
        logIn()
        // The dispatcher blocks on this latch and holds the fetch open so that the cached state
        // can be checked first; the ten-second wait bounds it if the test fails before release.
        val release = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                release.await(10, TimeUnit.SECONDS)
                return json(streakJson)
            }
        }

        val id = placeWidget()
        val view = widget(id)
        // A cached snapshot with studied_today false gives the missed status, and the default
        // week's today slot uses the blue today circle.
        assertEquals(app.getString(R.string.widget_streak_days_format, 3), text(view, R.id.widget_streak_count))
        assertEquals(app.getString(R.string.widget_streak_missed), text(view, R.id.widget_status))
        val todayIndex = StreakSnapshot.defaultWeek().indexOfFirst { it.isToday }
        assertEquals(R.drawable.widget_day_today_blue, image(view, days[todayIndex]))

        release.countDown()
        // Both refreshes (onUpdate's and onEnabled's) apply their views on IO threads, so wait for the whole fetched state.
        val fetched = listOf(
            app.getString(R.string.widget_streak_days_format, 5), app.getString(R.string.widget_streak_done_today),
            listOf("ش", "ی", "د", ""),
            listOf(R.drawable.widget_day_done_blue, R.drawable.widget_day_empty_blue, R.drawable.widget_day_today_blue, R.drawable.widget_day_empty_blue),
            listOf(R.drawable.widget_check_white, R.drawable.widget_check_blue),
            listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE),
        )
        // Fetched state: count 5 and the done-today status; the fourth label and circle are empty
        // because the week has three days, and done days get a check, white on the past day and
        // blue on today.
        AppHarness.waitFor { shown(widget(id)) == fetched }
        // The request that reached the server must carry the cookie set by logIn.
        assertEquals("session=s3cret", server.takeRequest().getHeader("Cookie"))

        // Tapping the widget root starts MainActivity with the goals deep link as an extra.
        widget(id).findViewById<View>(R.id.widget_root)!!.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals("fa/goals", opened.getStringExtra(MainActivity.EXTRA_DEEP_LINK))
    }

    @Test
    fun loggedOutWidgetShowsTheLoginHint() {
        // With no cookie, the provider must show the login hint without contacting the server at
        // all.
        val id = placeWidget()
        StreakWidgetProvider().onEnabled(app)
        AppHarness.waitFor { text(widget(id), R.id.widget_status).isNotEmpty() }
        assertEquals(app.getString(R.string.widget_streak_login_hint), text(widget(id), R.id.widget_status))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun fetchCachesSuccessAndFallsBackOnErrors() {
        // Without a session cookie, fetch returns the logged-out snapshot and sends no request.
        assertEquals(StreakSnapshot.loggedOut(), fetch())
        assertEquals(0, server.requestCount)

        logIn()
        respond(json(streakJson))
        val fresh = fetch()
        assertEquals(5, fresh.currentStreak)
        assertEquals("2026-12-16", fresh.lastActivityDate)
        assertEquals(3, fresh.week.size)
        // A successful fetch is also stored in the cache unchanged.
        assertEquals(fresh, StreakCache.load(app))
        assertEquals("/api/streak", server.takeRequest().path)

        // A 500 reply and an unparseable 200 reply both fall back to the cached snapshot.
        respond(MockResponse().setResponseCode(500), json("not json"))
        assertEquals(fresh, fetch())
        assertEquals(fresh, fetch())

        // A 401 reply gives the logged-out snapshot and clears the cache.
        respond(MockResponse().setResponseCode(401))
        assertEquals(StreakSnapshot.loggedOut(), fetch())
        assertNull(StreakCache.load(app))

        // With the cache now empty, bad JSON and an unreachable server both give the logged-out
        // snapshot.
        respond(json("{oops"))
        assertEquals(StreakSnapshot.loggedOut(), fetch())
        server.shutdown()
        assertEquals(StreakSnapshot.loggedOut(), fetch())
    }

    @Test
    fun mascotStateDefaultsToSadOnlyWithoutAStreakOrStudy() {
        logIn()
        // With no mascot_state: a zero streak without study gives sad, while a positive streak or
        // study today gives neutral; a missing week falls back to the default week.
        respond(json("""{"current_streak":0,"studied_today":false}"""), json("""{"current_streak":3}"""),
            json("""{"current_streak":0,"studied_today":true}"""))
        val sad = fetch()
        assertEquals("sad", sad.mascotState)
        assertEquals(StreakSnapshot.defaultWeek(), sad.week)
        assertEquals("neutral", fetch().mascotState)
        assertEquals("neutral", fetch().mascotState)
    }

    @Test
    fun theAppRefreshesTheWidgetOnResumeAndFinishedPages() {
        logIn()
        server.dispatcher = object : Dispatcher() {
            // Answers every request with the same streak so that the test only has to count
            // refreshes.
            override fun dispatch(request: RecordedRequest) = json(streakJson)
        }
        val id = placeWidget()
        // Counts are cumulative: at least one request after placing the widget, at least four once
        // the app has started, and at least six after a page finishes.
        AppHarness.waitFor { server.requestCount >= 1 }
        val activity = AppHarness.launch().get()
        AppHarness.waitFor { server.requestCount >= 4 }
        AppHarness.finishPage(AppHarness.webView(activity))
        AppHarness.waitFor { server.requestCount >= 6 }
        assertEquals(app.getString(R.string.widget_streak_days_format, 5), text(widget(id), R.id.widget_streak_count))
    }

    @Test
    fun cacheRoundTripsAndSurvivesMissingKeysButNotCorruptJson() {
        val snapshot = StreakSnapshot(4, 8, null, true, StreakSnapshot.defaultWeek(), loggedIn = true, mascotState = "happy")
        StreakCache.save(app, snapshot)
        assertEquals(snapshot, StreakCache.load(app))

        // Writes raw JSON under the cache's own preference file and key so that load's parsing is
        // tested directly.
        val prefs = app.getSharedPreferences("dentigo_streak_widget", 0)
        prefs.edit().putString("snapshot_json", "{}").commit()
        // Empty JSON loads as zeros, a null date, the default week, logged in and a sad mascot;
        // logged_in false alone gives neutral, and unparseable JSON loads as null.
        assertEquals(StreakSnapshot(0, 0, null, false, StreakSnapshot.defaultWeek(), loggedIn = true, mascotState = "sad"), StreakCache.load(app))
        prefs.edit().putString("snapshot_json", """{"logged_in":false}""").commit()
        assertEquals("neutral", StreakCache.load(app)!!.mascotState)
        prefs.edit().putString("snapshot_json", "{broken").commit()
        assertNull(StreakCache.load(app))
    }

    @Test
    fun defaultWeekRunsSaturdayToFridayAroundToday() {
        val week = StreakSnapshot.defaultWeek()
        val today = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Tehran"))
        // The labels come in a fixed order, the first date is a Saturday, exactly one day is
        // today, the dates are consecutive, and no day is done.
        assertEquals(listOf("ش", "ی", "د", "س", "چ", "پ", "ج"), week.map { it.label })
        assertEquals(java.time.DayOfWeek.SATURDAY, java.time.LocalDate.parse(week[0].date).dayOfWeek)
        assertEquals(listOf(today.toString()), week.filter { it.isToday }.map { it.date })
        assertTrue(week.zipWithNext().all { (a, b) -> java.time.LocalDate.parse(a.date).plusDays(1).toString() == b.date })
        assertTrue(week.none { it.done })
    }
}
