/*
 * Builds a plain-text send intent from the page's title, text and link, then starts a system
 * chooser for it on the main thread.
 */
package com.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** Opens the system share sheet for the page. */
class ShareBridge(private val context: Context) {

    @JavascriptInterface
    fun share(title: String?, text: String?, url: String?) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            if (!title.isNullOrBlank()) putExtra(Intent.EXTRA_SUBJECT, title)
            // Null or blank parts are dropped before joining, so empty text with a link gives just
            // the link, with no leading newline.
            putExtra(Intent.EXTRA_TEXT, listOf(text, url).filterNot { it.isNullOrBlank() }.joinToString("\n"))
        }
        val chooser = Intent.createChooser(send, title?.takeIf { it.isNotBlank() })
        // A context that is not an activity needs a new task to start one.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // JavaScript interface calls run off the main thread, so the start is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post { context.startActivity(chooser) }
    }
}
