package com.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches the real MainActivity under Robolectric and reads what it shows. */
object AppHarness {

    fun launchIntent(deepLink: String? = null): Intent =
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply {
            deepLink?.let { putExtra(MainActivity.EXTRA_DEEP_LINK, it) }
        }

    fun launch(deepLink: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, launchIntent(deepLink)).setup().also { idle() }

    /** Runs the main looper's due tasks, then advances the clock by [millis]. */
    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        if (millis > 0) looper.idleFor(Duration.ofMillis(millis))
    }

    fun webView(activity: MainActivity): WebView =
        findViews(activity.window.decorView).filterIsInstance<WebView>().single()

    /** Reports [url] as started and finished through the WebView's own client, as the renderer would. */
    fun finishPage(webView: WebView, url: String? = shadowOf(webView).lastLoadedUrl) {
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        idle()
    }

    /** The texts on screen, from the Compose semantics of the activity's window. */
    fun texts(activity: MainActivity): List<String> =
        findViews(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap {
            texts(it.semanticsOwner.unmergedRootSemanticsNode)
        }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    private fun findViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { findViews(group.getChildAt(it)) } }.orEmpty())
}
