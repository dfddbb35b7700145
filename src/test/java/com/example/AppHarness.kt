package com.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Launches the real MainActivity under Robolectric and reads what it shows. */
object AppHarness {

    fun launchIntent(deepLink: String? = null): Intent =
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply {
            deepLink?.let { putExtra(MainActivity.EXTRA_DEEP_LINK, it) }
        }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launch(deepLink: String? = null, intent: Intent = launchIntent(deepLink)): ActivityController<MainActivity> {
        // Frames wait for the clock, so a running animation can't carry the clock past other tasks.
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
            launched += it
            idle()
        }
    }

    /**
     * Destroys the launched activities and lets their last frames run: a frame still pending when
     * Robolectric resets the looper would leave Compose's shared UI dispatcher waiting for it in
     * later tests.
     */
    fun closeAll() {
        launched.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        launched.clear()
        idle()
    }

    /** Advances the clock by [millis] a frame at a time, running the main looper's tasks as they fall due. */
    fun idle(millis: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = millis
        do {
            Snapshot.sendApplyNotifications()
            looper.idleFor(Duration.ofMillis(minOf(left, 16L)))
            left -= 16
        } while (left > 0)
        Snapshot.sendApplyNotifications()
        looper.idle()
    }

    /** Pumps the main looper until [done] holds: for work that runs on other threads. */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle(50)
            Thread.sleep(20)
        }
    }

    fun webView(activity: MainActivity): WebView =
        findViews(activity.window.decorView).filterIsInstance<WebView>().single()

    /** Launches, reports [finishedUrl] (the loaded page by default) as finished and lets the splash run out. */
    fun launchOnPage(finishedUrl: String? = null): MainActivity {
        val activity = launch().get()
        val webView = webView(activity)
        finishPage(webView, finishedUrl ?: shadowOf(webView).lastLoadedUrl)
        idle(3000)
        return activity
    }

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

    /** Clicks the clickable element that shows [text]. */
    fun click(activity: MainActivity, text: String) {
        val roots = findViews(activity.window.decorView).filterIsInstance<ViewRootForTest>()
        val node = roots.flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .last { SemanticsActions.OnClick in it.config && text in texts(it) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle(600)
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    private fun findViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { findViews(group.getChildAt(it)) } }.orEmpty())
}
