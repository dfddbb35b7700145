/*
 * Gives page script the window's status-bar top inset and navigation-bar bottom inset, in pixels,
 * as a small JSON object string.
 */
package com.example

import android.app.Activity
import android.webkit.JavascriptInterface
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Tells the page the window's status-bar and navigation-bar insets, in pixels. */
class SafeAreaBridge(private val activity: Activity) {

    @JavascriptInterface
    fun getInsets(): String {
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
        // With no root insets yet, each side falls back to 0, so the page gets top 0 and bottom 0
        // rather than an error.
        val top = insets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        val bottom = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
        return "{\"top\":$top,\"bottom\":$bottom}"
    }
}
