package com.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app with Robolectric as its Android host, its WebView standing in for the renderer:
 * `mvn test -Dtest=StartApp [-Ddentigo.deep_link=fa/goals] [-Ddentigo.api.base=http://127.0.0.1:8089]`.
 * Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = AppHarness.launch(System.getProperty("dentigo.deep_link")).get()
        val webView = AppHarness.webView(activity)
        val url = shadowOf(webView).lastLoadedUrl
        println("Loaded URL: $url")
        AppHarness.finishPage(webView, url)
        AppHarness.idle(3000)
        println("Screen state: ${activity.viewModel.uiState.value}")
        println("On screen: ${AppHarness.texts(activity)}")
    }
}
