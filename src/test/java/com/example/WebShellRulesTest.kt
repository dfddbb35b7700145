/*
 * Checks, under Robolectric, the rules the web shell applies to URLs and the states behind its
 * screens. It covers which URLs count as the app root or the home page, when a link resets the
 * back stack, which pages are study readers, how the splash overlay leaves, and how page errors
 * and retries move MainViewModel between Web and Offline. Each test builds its own inputs, so none
 * depends on another. The view-model tests call the page callbacks in the order a WebView would
 * fire them, and the timed tests advance time through AppHarness.idle.
 */
package com.example

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebShellRulesTest {

    /**
     * Host that every URL case is built on; isProtectedStudyReaderUrl also takes it as the origin
     * whose host a study page must share.
     */
    private val origin = "https://beta.learnapp.example"

    @Test
    fun rootAndHomePages() {
        // Root URLs include null and empty input, the bare origin with or without a slash, query
        // strings, and the leaderboard one level below home; a trailing slash on a path makes no
        // difference.
        listOf(null, "", origin, "$origin/", "$origin/fa/home", "$origin/fa/home/", "$origin/fa/goals/",
            "$origin/welcome?x=1", "$origin/fa/language", "$origin/fa/home/leaderboard")
            .forEach { assertTrue("$it", MainActivity.isAppRootUrl(it)) }
        // A lesson, a home subpage other than the leaderboard, and a segment that only starts with
        // "home" are not roots, so matching is by whole path segment, not by prefix.
        listOf("$origin/fa/lesson/4", "$origin/fa/home/settings", "$origin/fa/homework")
            .forEach { assertFalse(it, MainActivity.isAppRootUrl(it)) }

        // Home is a path ending in a home segment, with or without a language prefix, trailing
        // slash or query.
        listOf("$origin/fa/home", "$origin/fa/home/", "$origin/home?tab=2")
            .forEach { assertTrue(it, MainActivity.isHomeUrl(it)) }
        // Unlike the root rule, null, blank input and the bare origin are not home, and neither is
        // the leaderboard that the root rule accepts.
        listOf(null, " ", origin, "$origin/fa/homework", "$origin/fa/home/leaderboard")
            .forEach { assertFalse("$it", MainActivity.isHomeUrl(it)) }
    }

    @Test
    fun onlyAppResetOneResetsTheBackStack() {
        // Only the exact query value 1 on an ordinary page URL resets the stack; other values, a
        // missing parameter, a mailto link carrying the same parameter and about:blank all leave
        // it alone.
        assertTrue(NavigationHelper.shouldResetBackStack("$origin/fa/home?tab=1&app_reset=1"))
        listOf(null, "", "$origin/fa/home", "$origin/fa/home?app_reset=true", "$origin/fa/home?app_reset=0",
            "mailto:team@learnapp.example?app_reset=1", "about:blank")
            .forEach { assertFalse("$it", NavigationHelper.shouldResetBackStack(it)) }
    }

    @Test
    fun studyReaderPagesAreStudySegmentsOnTheOriginsHost() {
        // Host comparison ignores case, and the study segment counts with or without a language
        // prefix.
        listOf("$origin/fa/study/12", "https://BETA.learnapp.example/study")
            .forEach { assertTrue(it, isProtectedStudyReaderUrl(it, origin)) }
        // Another host, a segment that only starts with "study", and "study" as a query key all
        // fail.
        listOf(null, "", "https://other.example/fa/study/12", "$origin/fa/studying/1", "$origin/fa/home?study=1")
            .forEach { assertFalse("$it", isProtectedStudyReaderUrl(it, origin)) }
    }

    @Test
    fun splashOverlayGoesAfterItsExitEvenWhenTheScreenChangesDuringIt() {
        // The four states runSplashTimer reads and writes: the current screen, whether the exit is
        // running, whether the overlay is shown, and whether the page has been revealed under it.
        val screen = mutableStateOf<ScreenState>(ScreenState.Splash)
        val exiting = mutableStateOf(false)
        val visible = mutableStateOf(true)
        val revealed = mutableStateOf(false)
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent { runSplashTimer(0L, screen, exiting, visible, revealed) }
        AppHarness.idle()
        // Moving to Web reveals the page while the overlay is still visible; switching to Offline
        // partway through must still remove the overlay once its exit has run.
        screen.value = ScreenState.Web
        AppHarness.idle(300)
        assertTrue(revealed.value && visible.value)
        screen.value = ScreenState.Offline
        AppHarness.idle(1000)
        assertFalse(visible.value)
        // Destroys the activity and idles again so work left by the composition runs before the
        // next test.
        controller.pause().stop().destroy()
        AppHarness.idle()
    }

    @Test
    fun anErrorDuringALoadWinsOverItsFinish() {
        val viewModel = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
        viewModel.onPageStartedLoading()
        // An error reported between start and finish must win, leaving Offline even though a
        // finish follows.
        viewModel.onReceivedErrorOccurred(false)
        viewModel.onPageFinishedLoading()
        assertEquals(ScreenState.Offline, viewModel.uiState.value)

        // A later clean load returns to Web, so an error only counts for the load it happened in.
        viewModel.onPageStartedLoading()
        viewModel.onPageFinishedLoading()
        assertEquals(ScreenState.Web, viewModel.uiState.value)
    }

    @Test
    fun retryWatchdogEndsRetryingButKeepsOffline() {
        val viewModel = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
        // Retrying clears the slow-connection flag, and a second retry while the first is running
        // does not reload again.
        viewModel.showOfflineScreen(isSlow = true)
        var reloads = 0
        viewModel.retryConnection { reloads++ }
        viewModel.retryConnection { reloads++ }
        assertEquals(1, reloads)
        assertFalse(viewModel.isSlowOrVpnConnection.value)

        // The retry flag is still set at 11.9 seconds and cleared by 12.1. With no page callbacks
        // in between, the screen stays Offline after the watchdog ends.
        AppHarness.idle(11_900)
        assertTrue(viewModel.isRetrying.value)
        AppHarness.idle(200)
        assertFalse(viewModel.isRetrying.value)
        assertEquals(ScreenState.Offline, viewModel.uiState.value)
    }
}
