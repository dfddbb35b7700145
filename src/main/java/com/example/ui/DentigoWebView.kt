/*
 * Hosts a configured WebView inside Compose and decides where each navigation goes. http(s)
 * main-frame links stay inside when isInAppUrl accepts them, standalone site pages and other web
 * links go to openOutsideWebView, and any other scheme is turned into an intent. Host checks build
 * up in layers: isTrustedDentigoUrl feeds isStandaloneSiteUrl and the local isInAppUrl. The
 * WebViewClient reports page start, finish, URL changes and errors through the caller's lambdas,
 * and runs applySafeAreaInsets and applyBrandIconBoards against each page. The built view goes to
 * webViewProvider both on creation and on every recomposition.
 */
package com.example.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.example.HapticBridge
import com.example.MainActivity
import com.example.NavigationHelper
import com.example.SafeAreaBridge
import com.example.ShareBridge
import com.example.notifications.PushBridge
import com.example.otp.OtpBridge

/**
 * These exact hosts are compared after lowercasing; deeper subdomains are accepted separately by
 * the suffix test in isTrustedDentigoUrl.
 */
private val DENTIGO_HOSTS = setOf(
    "sampleapp.example",
    "app.sampleapp.example",
    "hq.sampleapp.example"
)

internal fun isTrustedDentigoUrl(url: String?): Boolean {
    // Null, empty and whitespace-only input is rejected before any parsing.
    if (url.isNullOrBlank()) return false
    return try {
        // A URL with no host, such as a relative path or "mailto:x", yields "". That value matches
        // neither test, so the result is false.
        val host = Uri.parse(url).host?.lowercase().orEmpty()
        host in DENTIGO_HOSTS || host.endsWith(".sampleapp.example")
    } catch (_: Exception) {
        // Any parse failure counts as not matching.
        false
    }
}

/** Standalone public site pages that are opened outside the WebView. */
internal fun isStandaloneSiteUrl(url: String): Boolean {
    // The host is checked first, so a "/league" path on any other host is never treated as
    // standalone.
    if (!isTrustedDentigoUrl(url)) return false
    return try {
        // Trailing slashes are dropped and an empty path becomes "/". Both ".../league/" and
        // ".../league" therefore give "/league", and "/league?x=1" matches too because the query
        // is not part of the path.
        val path = Uri.parse(url).path.orEmpty().trimEnd('/').ifEmpty { "/" }
        // Only these two exact paths match; "/league/rules/2" and "/leagues" do not.
        path == "/league" || path == "/league/rules"
    } catch (_: Exception) {
        false
    }
}

/** Lets a web page start only what a browser link may: no chosen component or selector. */
private fun Intent.asBrowsable(): Intent = apply {
    // With this category, only activities that declare themselves browsable can receive the
    // intent.
    addCategory(Intent.CATEGORY_BROWSABLE)
    // Any explicit target or selector carried in an intent: URI is dropped, so resolution depends
    // only on action, data and categories.
    component = null
    selector = null
}

/**
 * Does nothing when the WebView is null. Otherwise it first tries ACTION_VIEW with Custom Tabs
 * extras. If that throws, for example because no handler exists, it retries a plain ACTION_VIEW,
 * and a second failure is swallowed, so the link simply does not open.
 */
internal fun openOutsideWebView(webView: WebView?, url: String) {
    val ctx = webView?.context ?: return
    val uri = Uri.parse(url)
    try {
        val customTabsIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            putExtras(Bundle().apply {
                // The presence of the session key, even with a null binder, is what marks the
                // intent as a Custom Tabs request; browsers without support treat it as a plain
                // view intent.
                putBinder("android.support.customtabs.extra.SESSION", null)
            })
            // The literal is a Long above Int.MAX_VALUE, so toInt() is needed to pass it as the
            // Int the extra expects.
            putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF187CE7.toInt())
        }
        ctx.startActivity(customTabsIntent)
    } catch (_: Exception) {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) { }
    }
}

/**
 * The lambdas are invoked from WebView client callbacks, and the view's context must be an
 * Activity for the bridge setup below.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun DentigoWebView(
    url: String,
    onPageStarted: (String?) -> Unit,
    onPageFinished: (String?) -> Unit,
    onMainFrameUrlChanged: (String?) -> Unit,
    onProgressChanged: (Int) -> Unit,
    onNetworkError: (Boolean) -> Unit,
    onShowFileChooser: (ValueCallback<Array<Uri>>?, WebChromeClient.FileChooserParams?) -> Boolean,
    webViewProvider: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // The factory builds and configures the view once. update only hands the same view to
    // webViewProvider again. Here url serves only to derive appHost, and no page load is issued,
    // so loading is left to whoever receives the view.
    AndroidView(
        factory = { context ->
            DentigoAppWebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // A stored marker that differs from bustVersion, including null on first run,
                // triggers one full cache wipe. The new marker is then saved, so changing the
                // constant forces exactly one wipe on the next start.
                val prefs = context.getSharedPreferences("dentigo_webview", Context.MODE_PRIVATE)
                val bustVersion = "v10_streak_cry_pinch"
                if (prefs.getString("cache_bust_version", null) != bustVersion) {
                    // The argument true also removes disk-cached files, not just memory.
                    clearCache(true)
                    prefs.edit().putString("cache_bust_version", bustVersion).apply()
                }

                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    useWideViewPort = true
                    loadWithOverviewMode = false
                    // Lets page scripts call window.open without a user gesture.
                    javaScriptCanOpenWindowsAutomatically = true
                    userAgentString = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 DentigoSecureReader/23"
                    // Pages loaded over HTTPS may not pull HTTP subresources.
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    cacheMode = WebSettings.LOAD_DEFAULT
                    allowFileAccess = true
                    allowContentAccess = true
                    setSupportZoom(false)
                    builtInZoomControls = false
                    displayZoomControls = false
                    // Keeps page text at its CSS size whatever the system font scale is.
                    textZoom = 100
                }

                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                // Third-party cookies are enabled for this view only; cookies are flushed to
                // storage in onPageFinished.
                cookieManager.setAcceptThirdPartyCookies(this, true)

                // Each bridge object becomes a global under the given name, reachable from script
                // in every page this view loads.
                addJavascriptInterface(HapticBridge(context), "AndroidHaptics")
                // This cast and the two below throw ClassCastException if the context is not an
                // Activity.
                addJavascriptInterface(PushBridge(context as android.app.Activity), "AndroidPush")
                addJavascriptInterface(SafeAreaBridge(context as android.app.Activity), "AndroidSafeArea")
                addJavascriptInterface(OtpBridge(context as android.app.Activity), "AndroidOtp")
                addJavascriptInterface(ShareBridge(context), "AndroidShare")

                (context as? MainActivity)?.smsOtpManager?.attachWebView(this)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The autofill flag exists only on API 26 and above, hence the version check.
                    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                }

                // Host of the initial url. A link whose host equals it, ignoring case, counts as
                // in-app even when isTrustedDentigoUrl rejects it.
                val appHost = Uri.parse(url).host
                // Only the app's own site and the trusted hosts load inside, where the bridges are.
                fun isInAppUrl(link: String) =
                    isTrustedDentigoUrl(link) || Uri.parse(link).host.equals(appHost, ignoreCase = true)

                webViewClient = object : WebViewClient() {
                    // Runs on a background thread for every request, from any host. A lowercased
                    // path such as ".../Images/Brand/favicon-32.png" matches
                    // "/images/brand/favicon-" and is answered with the bundled asset instead of
                    // the network.
                    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                        val path = request?.url?.path?.lowercase().orEmpty()
                        val shouldOverride = path.endsWith("/images/mascot.png") ||
                            path.endsWith("/images/splash/splash-mascot.png") ||
                            path.endsWith("/dentigo-icon.png") ||
                            path.endsWith("/apple-touch-icon.png") ||
                            path.contains("/images/brand/apple-touch-icon") ||
                            path.contains("/images/brand/app-icon.png") ||
                            path.contains("/images/brand/favicon-") ||
                            path.contains("/images/brand/icon-512.png")
                        if (shouldOverride) {
                            // If the asset cannot be opened, execution falls through to the
                            // default handling, so the normal network request proceeds.
                            try {
                                return WebResourceResponse(
                                    "image/png",
                                    null,
                                    context.assets.open("brand/mascot.png")
                                )
                            } catch (_: Exception) {}
                        }
                        return super.shouldInterceptRequest(view, request)
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        // Insets are injected at page start as well as finish, before the caller
                        // is notified.
                        applySafeAreaInsets(view)
                        onPageStarted(url)
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // Persists cookies after every page load rather than waiting for the
                        // WebView's own sync.
                        CookieManager.getInstance().flush()
                        applySafeAreaInsets(view)
                        applyBrandIconBoards(view)
                        // Any URL containing "/auth/otp", even only in its query, starts SMS
                        // listening; a context other than MainActivity skips it.
                        if (url?.contains("/auth/otp") == true) {
                            (view?.context as? MainActivity)?.smsOtpManager?.startListening()
                        }
                        // clearHistory removes back and forward entries but keeps the current
                        // page, so back cannot return past this page.
                        if (NavigationHelper.shouldResetBackStack(url) && view != null) {
                            view.clearHistory()
                        }
                        onPageFinished(url)
                    }

                    // This fires for each visited-history update, including ones without a new
                    // page load, so the caller tracks URL changes that onPageStarted would miss.
                    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                        super.doUpdateVisitedHistory(view, url, isReload)
                        onMainFrameUrlChanged(url)
                    }

                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        // Only main-frame failures are reported, with true; subresource failures
                        // keep the default behaviour.
                        if (request?.isForMainFrame == true) {
                            onNetworkError(true)
                        } else {
                            super.onReceivedError(view, request, error)
                        }
                    }

                    @Suppress("DEPRECATION")
                    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                        if (isTrustedDentigoUrl(failingUrl) && failingUrl == view?.url) {
                            onNetworkError(true)
                        }
                    }

                    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                        val isMain = request?.isForMainFrame == true
                        // A missing response defaults to 200 and is ignored. Only main-frame codes
                        // of 400 and above, such as 404 or 503, are reported.
                        val statusCode = errorResponse?.statusCode ?: 200
                        if (isMain && statusCode >= 400) {
                            onNetworkError(true)
                        }
                    }

                    // Returning false lets the WebView load the URL; true means it was handled
                    // here. Standalone pages are tested first because their hosts would otherwise
                    // pass isInAppUrl and stay inside.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val url = request?.url?.toString() ?: return false
                        if (request.isForMainFrame && isStandaloneSiteUrl(url)) {
                            openOutsideWebView(view, url)
                            return true
                        }
                        if (url.startsWith("http://") || url.startsWith("https://")) {
                            // http(s) loads in subframes always stay inside; main-frame ones stay
                            // only when isInAppUrl accepts them.
                            if (!request.isForMainFrame || isInAppUrl(url)) return false
                            openOutsideWebView(view, url)
                            return true
                        }
                        // Non-web schemes such as intent:, tel: or mailto: are parsed with
                        // intent-URI rules and narrowed by asBrowsable. Every branch returns true,
                        // so the WebView never loads them, even when both launch attempts fail.
                        return try {
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).asBrowsable()
                            view?.context?.startActivity(intent)
                            true
                        } catch (_: Exception) {
                            try {
                                // Falls back to a plain view intent on the raw URI when parsing or
                                // starting the intent throws.
                                val fallback = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view?.context?.startActivity(fallback)
                            } catch (_: Exception) { }
                            true
                        }
                    }

                    @Suppress("DEPRECATION")
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        val target = url ?: return false
                        if (isStandaloneSiteUrl(target)) {
                            openOutsideWebView(view, target)
                            return true
                        }
                        if (target.startsWith("http://") || target.startsWith("https://")) {
                            if (isInAppUrl(target)) return false
                            openOutsideWebView(view, target)
                            return true
                        }
                        return try {
                            val intent = Intent.parseUri(target, Intent.URI_INTENT_SCHEME).asBrowsable()
                            view?.context?.startActivity(intent)
                            true
                        } catch (_: Exception) {
                            try {
                                val fallback = Intent(Intent.ACTION_VIEW, Uri.parse(target))
                                view?.context?.startActivity(fallback)
                            } catch (_: Exception) { }
                            true
                        }
                    }

                    // Certificate errors are never bypassed; the load is cancelled and reported.
                    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                        handler?.cancel()
                        // Unlike the other error paths, this passes false, so the caller can tell
                        // a certificate failure apart from a load or HTTP failure.
                        onNetworkError(false)
                    }
                }

                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        super.onProgressChanged(view, newProgress)
                        // Passes through the WebView's progress value, which runs from 0 to 100.
                        onProgressChanged(newProgress)
                    }

                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?
                    ): Boolean {
                        // If the caller returns true, it has taken the callback and must
                        // eventually invoke it, with null when the user cancels. Returning false
                        // leaves the chooser unhandled.
                        return onShowFileChooser(filePathCallback, fileChooserParams)
                    }
                }

                // Hands the fully configured view to the caller once, right after creation.
                webViewProvider(this)
            }
        },
        modifier = modifier.fillMaxSize(),
        update = { webView ->
            webViewProvider(webView)
        }
    )
}

/**
 * Reads the bottom navigation-bar inset from the activity's root insets and writes it unchanged as
 * CSS px, so a 48 inset becomes "48px". The top value is always "0px".
 */
internal fun applySafeAreaInsets(webView: WebView?) {
    webView ?: return
    // A context that is not an Activity leaves the page untouched.
    val activity = webView.context as? android.app.Activity ?: return
    val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
    // Null insets, as when the decor view is not yet attached, give 0.
    val navBottom = insets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0

    // The added class lets page CSS target the native app, and touch-action manipulation turns off
    // double-tap zoom on the page.
    webView.evaluateJavascript(
        """
        (function(){
            document.documentElement.style.setProperty('--app-safe-top', '0px');
            document.documentElement.style.setProperty('--app-safe-bottom', '${navBottom}px');
            document.documentElement.classList.add('dentigo-native-app');
            document.documentElement.style.touchAction = 'manipulation';
        })();
    """.trimIndent(),
        null
    )
}

/**
 * Wraps the brand icon images of the page in a styled board and
 * replaces the practice-management tagline with the learning one.
 */
internal fun applyBrandIconBoards(webView: WebView?) {
    // In the script, an existing style element with that id ends the whole function. Repeated
    // calls on the same document therefore neither duplicate the styles nor wrap images added
    // later, while a fresh document runs it again.
    webView ?: return
    // Images whose src contains "mascot", "app-icon" or "dentigo-icon" are moved into a new div
    // unless already inside a board. The loader size is chosen when the image has class
    // loader-mascot or its parent has loader-spinner-container; otherwise the 200px hero size is
    // used. Paragraphs containing the first escaped string get their whole text replaced.
    webView.evaluateJavascript(
        """(function(){
    if (document.getElementById('dentigo-icon-board-css')) return;
    var s = document.createElement('style');
    s.id = 'dentigo-icon-board-css';
    s.textContent = `
      .brand-icon-board{display:inline-flex;align-items:center;justify-content:center;box-sizing:border-box;background:#fff;border:3px solid #d0dcea;border-radius:28px;box-shadow:0 10px 28px rgba(21,21,21,.08);padding:10px;overflow:hidden}
      .brand-icon-board img{display:block;width:100%;height:100%;object-fit:contain;border-radius:18px}
      .brand-icon-board--hero{width:200px;height:200px;border-radius:36px;padding:12px;border-width:4px}
      .brand-icon-board--hero img{border-radius:24px}
      .brand-icon-board--loader{width:52px;height:52px;border-radius:16px;padding:5px;border-width:2px;box-shadow:0 4px 12px rgba(21,21,21,.08);z-index:2}
      .brand-icon-board--loader img{border-radius:10px}
    `;
    document.head.appendChild(s);
    document.querySelectorAll('img[src*="mascot"],img[src*="app-icon"],img[src*="dentigo-icon"]').forEach(function(img){
      if (img.closest('.brand-icon-board')) return;
      var wrap = document.createElement('div');
      var isLoader = img.classList.contains('loader-mascot') || (img.parentElement && img.parentElement.classList.contains('loader-spinner-container'));
      wrap.className = 'brand-icon-board ' + (isLoader ? 'brand-icon-board--loader' : 'brand-icon-board--hero');
      img.parentNode.insertBefore(wrap, img);
      wrap.appendChild(img);
      img.style.width = '100%';
      img.style.height = '100%';
      img.style.objectFit = 'cover';
    });
    document.querySelectorAll('p').forEach(function(p){
      if (p.textContent && p.textContent.indexOf('\u0645\u062f\u06cc\u0631\u06cc\u062a \u0645\u0637\u0628') !== -1) {
        p.textContent = '\u0645\u0633\u06cc\u0631 \u06cc\u0627\u062f\u06af\u06cc\u0631\u06cc \u062f\u0646\u062f\u0627\u0646\u200c\u067e\u0632\u0634\u06a9\u06cc \u062e\u0648\u062f \u0631\u0627 \u0647\u0648\u0634\u0645\u0646\u062f\u0627\u0646\u0647 \u0648 \u0633\u0631\u06cc\u0639\u200c\u062a\u0631 \u0627\u0632 \u0647\u0645\u06cc\u0634\u0647 \u067e\u06cc\u0634 \u0628\u0628\u0631\u06cc\u062f.';
      }
    });
})();""",
        null
    )
}
