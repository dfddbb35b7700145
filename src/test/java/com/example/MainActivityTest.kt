/*
 * Robolectric tests of the activity's web shell. They cover the launch URL and deep links; moving
 * from splash to web to offline and back on load errors, network loss, stalls and retries; back
 * handling and the exit dialog; request routing; file chooser results; and capture protection on
 * reader pages. Each test launches through AppHarness and drives the WebView's own client, chrome
 * client or registered network callbacks directly. It then advances the main looper clock with
 * idle and reads the result from the view model, the WebView shadow and the Compose texts.
 */
package com.example

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The app origin that every expected in-app URL is built on.
     */
    private val origin = "https://beta.learnapp.example"

    @After
    fun tearDown() = AppHarness.closeAll()

    /**
     * The last URL given to loadUrl, which is not necessarily the one reported as finished.
     */
    private fun loadedUrl(webView: WebView) = shadowOf(webView).lastLoadedUrl

    /** Launches and finishes the start page, so the web page is what shows. */
    private fun launchOnWeb(): Pair<MainActivity, WebView> =
        AppHarness.launchOnPage().let { it to AppHarness.webView(it) }

    /**
     * Request stub: only the URL and the main-frame flag vary between calls, and those are what
     * the routing and error tests change.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The callbacks the activity registered with the connectivity service; tests call them as the
     * system would.
     */
    private fun networkCallbacks() = shadowOf(
        ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java),
    ).networkCallbacks

    @Test
    fun launchLoadsWelcomeAndRevealsWebAfterSplash() {
        val activity = AppHarness.launch().get()
        val webView = AppHarness.webView(activity)
        // With no deep link the start page is the welcome path, and the splash shows the app name
        // while it loads.
        assertEquals("$origin/welcome", loadedUrl(webView))
        assertEquals(ScreenState.Splash, activity.viewModel.uiState.value)
        assertTrue(AppHarness.texts(activity).contains("Dentigo"))

        AppHarness.finishPage(webView)
        // Finishing the page switches state to Web at once, while the splash is still fading.
        assertEquals(ScreenState.Web, activity.viewModel.uiState.value)
        AppHarness.idle(3000)
        // After 3 s the splash is gone and no Compose text remains.
        assertEquals(emptyList<String>(), AppHarness.texts(activity))
    }

    @Test
    fun deepLinksLoadOnTheAppOrigin() {
        // Relative links with or without a leading slash resolve on the app origin, a same-origin
        // link keeps its path and query, and another origin falls back to the welcome page.
        listOf(
            "fa/goals" to "$origin/fa/goals",
            "/fa/goals" to "$origin/fa/goals",
            "$origin/fa/study/12?x=1" to "$origin/fa/study/12?x=1",
            "https://elsewhere.example/fa/goals" to "$origin/welcome",
        ).forEach { (link, expected) ->
            val controller = AppHarness.launch(link)
            // The link itself is the assertion message, so a failure names the case.
            assertEquals(link, expected, loadedUrl(AppHarness.webView(controller.get())))
            AppHarness.closeAll()
        }

        val controller = AppHarness.launch()
        val webView = AppHarness.webView(controller.get())
        // A new intent to the running activity loads the link in the same WebView instead of
        // building a new one.
        controller.newIntent(AppHarness.launchIntent("fa/shop"))
        assertEquals("$origin/fa/shop", loadedUrl(webView))
        assertTrue(webView === AppHarness.webView(controller.get()))
    }

    @Test
    fun mainFrameErrorsShowOfflineAndRetryReloadsWithoutCache() {
        val (activity, webView) = launchOnWeb()
        val client = shadowOf(webView).webViewClient

        // A subresource error leaves the page showing.
        client.onReceivedError(webView, request("$origin/img.png", mainFrame = false), null)
        assertEquals(ScreenState.Web, activity.viewModel.uiState.value)

        // A main-frame error leads to the offline state; the two waits add up to 3.2 s before it
        // is checked.
        client.onReceivedError(webView, request("$origin/welcome"), null)
        AppHarness.idle(600)
        AppHarness.idle(2600)
        assertEquals(ScreenState.Offline, activity.viewModel.uiState.value)
        // After this load error, the slow-or-VPN message is shown.
        assertTrue(AppHarness.texts(activity).contains(activity.getString(R.string.offline_slow_body)))

        AppHarness.click(activity, activity.getString(R.string.retry_btn))
        val retried = Uri.parse(loadedUrl(webView))
        // Retry reloads the same path with a non-empty _dg_retry query value and switches the
        // WebView to no-cache loading.
        assertEquals("/welcome", retried.path)
        assertTrue(retried.getQueryParameter("_dg_retry")!!.isNotEmpty())
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
        // While the retry runs the button shows the retrying label.
        assertTrue(AppHarness.texts(activity).contains(activity.getString(R.string.offline_retrying)))

        AppHarness.finishPage(webView, retried.toString())
        AppHarness.idle(600)
        assertEquals(ScreenState.Web, activity.viewModel.uiState.value)
        // Finishing the retried page restores default caching and removes the retrying label.
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        assertFalse(AppHarness.texts(activity).contains(activity.getString(R.string.offline_retrying)))
    }

    @Test
    fun httpAndSslErrorsShowOffline() {
        val (activity, webView) = launchOnWeb()
        val client = shadowOf(webView).webViewClient
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)

        // HTTP errors on subresources are ignored; on the main frame they lead to offline with the
        // slow-or-VPN flag set.
        client.onReceivedHttpError(webView, request("$origin/x.js", mainFrame = false), notFound)
        assertEquals(ScreenState.Web, activity.viewModel.uiState.value)
        client.onReceivedHttpError(webView, request("$origin/welcome"), notFound)
        assertEquals(ScreenState.Offline, activity.viewModel.uiState.value)
        assertTrue(activity.viewModel.isSlowOrVpnConnection.value)

        var cancelled = false
        var proceeded = false
        // Records which answer the client gives; neither is expected to be called twice.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() { proceeded = true }
        }
        // The error object is null here, so the client's SSL path must not depend on its contents.
        client.onReceivedSslError(webView, handler, null)
        AppHarness.idle(600)
        // The client cancels rather than proceeds, and the plain offline message replaces the slow
        // one set by the HTTP error above.
        assertTrue(cancelled)
        assertFalse(proceeded)
        assertTrue(AppHarness.texts(activity).contains(activity.getString(R.string.offline_body)))
    }

    @Test
    fun networkLossShowsOfflineAndItsReturnRetriesOnce() {
        val (activity, webView) = launchOnWeb()
        // Two distinct networks, so losing one can be told apart from losing all of them.
        val network = ShadowNetwork.newInstance(7)
        val mobile = ShadowNetwork.newInstance(8)
        // Losing one network while another is still available keeps the page showing.
        networkCallbacks().forEach { it.onAvailable(network); it.onAvailable(mobile); it.onLost(network) }
        AppHarness.idle()
        assertEquals(ScreenState.Web, activity.viewModel.uiState.value)
        // Losing the last one leads to offline.
        networkCallbacks().forEach { it.onLost(mobile) }
        AppHarness.idle()
        assertEquals(ScreenState.Offline, activity.viewModel.uiState.value)

        // A network coming back while offline starts a retry load with the _dg_retry marker.
        networkCallbacks().forEach { it.onAvailable(network) }
        AppHarness.idle()
        val retried = loadedUrl(webView)
        assertTrue(retried.contains("_dg_retry="))

        // A new failure ends the retry; the network coming back again within 8 s does not reload.
        shadowOf(webView).webViewClient.onReceivedError(webView, request(retried), null)
        networkCallbacks().forEach { it.onAvailable(network) }
        AppHarness.idle()
        assertEquals(retried, loadedUrl(webView))
    }

    @Test
    fun slowLoadsShowTheOverlayAndStalledLoadsGoOffline() {
        val (activity, webView) = launchOnWeb()
        val client = shadowOf(webView).webViewClient
        val loading = activity.getString(R.string.loading_text)

        client.onPageStarted(webView, "$origin/fa/home", null)
        // The overlay is not shown 0.5 s into a load but is by 1.5 s.
        AppHarness.idle(500)
        assertFalse(AppHarness.texts(activity).contains(loading))
        AppHarness.idle(1000)
        assertTrue(AppHarness.texts(activity).contains(loading))
        client.onPageFinished(webView, "$origin/fa/home")
        AppHarness.idle(1000)
        // Finishing the page removes the overlay within 1 s.
        assertFalse(AppHarness.texts(activity).contains(loading))

        client.onPageStarted(webView, "$origin/fa/shop", null)
        // A load that never finishes still shows the page at 44 s, then is offline with the slow
        // flag set by 45.5 s.
        AppHarness.idle(44_000)
        assertEquals(ScreenState.Web, activity.viewModel.uiState.value)
        AppHarness.idle(1_500)
        assertEquals(ScreenState.Offline, activity.viewModel.uiState.value)
        assertTrue(activity.viewModel.isSlowOrVpnConnection.value)
    }

    @Test
    fun backGoesBackOffRootPagesAndAsksBeforeExiting() {
        val (activity, webView) = launchOnWeb()
        webView.loadUrl("$origin/fa/lesson/4")
        // The shadow reports history until changed, so both back presses below see canGoBack as
        // true.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // On a non-root page back goes back once in the WebView.
        assertEquals(1, shadowOf(webView).goBackInvocations)

        webView.loadUrl("$origin/fa/home/")
        AppHarness.idle()
        // On a root path, even with a trailing slash and history available, back does not go back
        // but shows the exit dialog.
        activity.onBackPressedDispatcher.onBackPressed()
        AppHarness.idle(600)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        val title = activity.getString(R.string.exit_dialog_title)
        assertTrue(AppHarness.texts(activity).contains(title))

        // Stay closes the dialog without finishing.
        AppHarness.click(activity, activity.getString(R.string.stay_in_app))
        assertFalse(AppHarness.texts(activity).contains(title))

        // Two more presses leave no dialog on screen and the activity running.
        activity.onBackPressedDispatcher.onBackPressed()
        AppHarness.idle(600)
        activity.onBackPressedDispatcher.onBackPressed()
        AppHarness.idle(600)
        assertFalse(AppHarness.texts(activity).contains(title))
        assertFalse(activity.isFinishing)

        // A third press shows the dialog again, and confirming exit finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        AppHarness.idle(600)
        AppHarness.click(activity, activity.getString(R.string.exit_app))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewClientRoutesRequests() {
        val (activity, webView) = launchOnWeb()
        val client = shadowOf(webView).webViewClient

        // A request for the brand image is answered from the bundled asset with a PNG type; other
        // images return null and load from the network.
        val brand = client.shouldInterceptRequest(webView, request("$origin/images/mascot.png", mainFrame = false))!!
        assertEquals("image/png", brand.mimeType)
        assertArrayEquals(activity.assets.open("brand/mascot.png").readBytes(), brand.data.readBytes())
        assertNull(client.shouldInterceptRequest(webView, request("$origin/images/lesson.png", mainFrame = false)))

        // Page start injects the safe-area script.
        client.onPageStarted(webView, "$origin/fa/home", null)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("--app-safe-bottom"))
        // Finishing a page with the app_reset query injects the icon-board style and clears the
        // WebView history.
        client.onPageFinished(webView, "$origin/fa/home?app_reset=1")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("dentigo-icon-board-css"))
        assertTrue(shadowOf(webView).wasClearHistoryCalled())

        // A listed outside page opens in a custom tab: a view intent whose extras carry the custom
        // tabs session key.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://sampleapp.example/league/rules/")))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://sampleapp.example/league/rules/", external.dataString)
        assertTrue(external.extras!!.containsKey("android.support.customtabs.extra.SESSION"))

        // An intent URL keeps its package but loses its explicit component and gains the browsable
        // category.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(
            "intent://scan/#Intent;scheme=zxing;package=org.example.scanner;component=org.example.scanner/.Admin;end")))
        val scan = shadowOf(activity).nextStartedActivity
        assertEquals("org.example.scanner", scan.`package`)
        assertNull(scan.component)
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE))
        // Mail links are handed to the system.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:team@learnapp.example")))
        assertEquals("mailto:team@learnapp.example", shadowOf(activity).nextStartedActivity.dataString)

        // Same-origin pages and another path on that outside host stay in the WebView, and so does
        // a subframe on any host. None of them starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$origin/league")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://sampleapp.example/shop")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://video.example/embed", mainFrame = false)))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A main-frame page on an unknown host is handed to the system.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/page")))
        assertEquals("https://elsewhere.example/page", shadowOf(activity).nextStartedActivity.dataString)
        // Mixed HTTP content is never allowed.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    @Test
    fun fileChooserResultsReachThePage() {
        val (activity, webView) = launchOnWeb()
        val chrome = shadowOf(webView).webChromeClient
        val received = mutableListOf<List<Uri>?>()
        // Records each answer the page gets; null stands for a cancelled choice.
        val callback = ValueCallback<Array<Uri>> { received += it?.toList() }
        val first = Uri.parse("content://files/1")
        val second = Uri.parse("content://files/2")

        // Opens the chooser, expects a get-content intent and answers it with the given result.
        fun choose(resultCode: Int, data: Intent?) {
            assertTrue(chrome.onShowFileChooser(webView, callback, null))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, resultCode, data)
        }
        // A single data URI gives one file, a clip with two items gives both in order, and a
        // cancel gives null.
        choose(Activity.RESULT_OK, Intent().setData(first))
        choose(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) }
        })
        choose(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(first), listOf(first, second), null), received)

        received.clear()
        // Opening a second chooser while one is pending answers the first with null, so the page
        // never waits on a dropped callback.
        chrome.onShowFileChooser(webView, callback, null)
        chrome.onShowFileChooser(webView, callback, null)
        assertEquals(listOf<List<Uri>?>(null), received)
    }

    @Test
    fun studyReaderPagesAreProtectedFromCapture() {
        val (activity, webView) = launchOnWeb()
        val client = shadowOf(webView).webViewClient
        // Infix and binds tighter than !=, so the flags are masked before the comparison.
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

        // Starting a study page sets the secure flag; history updates and finished pages switch it
        // off or on by path.
        client.onPageStarted(webView, "$origin/fa/study/12", null)
        assertTrue(secure())
        client.doUpdateVisitedHistory(webView, "$origin/fa/home", false)
        assertFalse(secure())
        client.doUpdateVisitedHistory(webView, "$origin/fa/study/3", false)
        assertTrue(secure())
        client.onPageFinished(webView, "$origin/fa/goals")
        assertFalse(secure())
    }
}
