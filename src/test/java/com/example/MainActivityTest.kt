package com.example

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun loadedUrl(webView: WebView) = shadowOf(webView).lastLoadedUrl

    @Test
    fun launchLoadsWelcomeAndRevealsWebAfterSplash() {
        val activity = AppHarness.launch().get()
        val webView = AppHarness.webView(activity)
        assertEquals("https://beta.learnapp.example/welcome", loadedUrl(webView))
        assertEquals(ScreenState.Splash, activity.viewModel.uiState.value)
        assertTrue(AppHarness.texts(activity).contains("Dentigo"))

        AppHarness.finishPage(webView)
        assertEquals(ScreenState.Web, activity.viewModel.uiState.value)
        AppHarness.idle(3000)
        assertFalse(AppHarness.texts(activity).contains("Dentigo"))
    }
}
