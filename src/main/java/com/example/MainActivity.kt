/*
 * Hosts a web app in a WebView inside a Compose screen and connects it to native features.
 * onCreate turns the launching intent's deep link into a start URL, then composes the WebView
 * under a splash, an offline screen, a loading overlay and several dialogs, all driven by
 * MainViewModel state flows. Page callbacks feed the view model and switch screenshot protection
 * on or off for study pages. After the first finished page whose last segment is home, a
 * notification permission primer and then a streak widget pin primer may appear, each remembered
 * in shared preferences. Back presses walk web history until a root URL and then ask to exit, and
 * resumes and page loads refresh the streak widgets and the launcher icon.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.example.notifications.FcmTokenRegistrar
import com.example.notifications.NotificationPermissionHelper
import com.example.otp.SmsOtpManager
import com.example.ui.DentigoExitDialog
import com.example.ui.DentigoNotificationPrimerDialog
import com.example.ui.DentigoWebView
import com.example.ui.DentigoWidgetPrimerDialog
import com.example.ui.OfflineScreen
import com.example.ui.SplashScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.widget.LauncherIcon
import com.example.widget.StreakApiClient
import com.example.widget.StreakWidgetProvider
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    companion object {
        const val EXTRA_DEEP_LINK = "deep_link"
        const val EXTRA_NOTIFICATION_TYPE = "notification_type"
        private const val APP_ORIGIN = "https://beta.learnapp.example"
        private const val DEFAULT_URL = "$APP_ORIGIN/welcome"
        /**
         * Serves both as the length of the reveal tweens and as the wait before the splash is
         * removed, so the splash disappears just as the scale and alpha animations end.
         */
        internal const val SPLASH_EXIT_MS = 520L
        /**
         * Counted from the first composition. For example, if the web state arrives at 600 ms, the
         * reveal waits another 1000 ms.
         */
        internal const val SPLASH_MIN_VISIBLE_MS = 1600L

        /**
         * The back handler stops walking history on these URLs. Null or blank input and an empty
         * path count as root. For example, a path of /home/ trims to /home, so its last segment is
         * home and the result is true, while /study/12 ends in 12 and the result is false.
         */
        fun isAppRootUrl(url: String?): Boolean {
            if (url.isNullOrBlank()) return true
            // Trimming the trailing slash keeps a URL like /goals/ from producing an empty last
            // segment.
            val path = Uri.parse(url).path?.trimEnd('/').orEmpty()
            if (path.isEmpty() || path == "/") return true
            val last = path.substringAfterLast('/')
            return last in setOf("home", "goals", "shop", "profile", "welcome", "splash", "leaderboard", "language") ||
                path.endsWith("/home/leaderboard")
        }

        /** True when the last path segment of [url] is `home`. */
        fun isHomeUrl(url: String?): Boolean {
            // Unlike isAppRootUrl, a null or blank URL counts as not home here, so the primer
            // check waits for a real page.
            if (url.isNullOrBlank()) return false
            val path = Uri.parse(url).path?.trimEnd('/').orEmpty()
            return path.substringAfterLast('/') == "home"
        }
    }

    internal val viewModel: MainViewModel by viewModels()
    /**
     * Created in onCreate and unregistered in onDestroy. The public getter lets other code reach
     * the same instance.
     */
    lateinit var smsOtpManager: SmsOtpManager
        private set
    /**
     * Set by the WebView composable's provider callback. It is null before the first attach and
     * after onDestroy, which is why every use goes through a null-safe call.
     */
    private var webView: WebView? = null
    private var startUrl: String = DEFAULT_URL
    /**
     * The WebView callback waiting for a file chooser result. It is answered and then cleared, so
     * at most one is held at a time.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * The grant result is ignored. The token sync and the status report to the page run whether or
     * not the user allowed notifications.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            syncFcmToken()
            dispatchPermissionStatusToWeb()
        }

    /**
     * Multi-select results in clipData take precedence over a single data URI. A cancel, or a
     * result with neither, sends null, which tells the WebView no files were chosen.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val results =
                if (result.resultCode == Activity.RESULT_OK) {
                    result.data?.let { data ->
                        when {
                            data.clipData != null -> {
                                val clip = data.clipData!!
                                Array(clip.itemCount) { clip.getItemAt(it).uri }
                            }
                            data.dataString != null -> arrayOf(Uri.parse(data.dataString))
                            else -> null
                        }
                    }
                } else {
                    null
                }
            fileUploadCallback?.onReceiveValue(results)
            fileUploadCallback = null
        }

    /**
     * The splash screen is installed before super.onCreate. keepSplashOnScreen turns false only
     * when the Compose splash reports its exit animation finished, so the system splash stays up
     * until then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        var keepSplashOnScreen = true
        installSplashScreen().setKeepOnScreenCondition { keepSplashOnScreen }
        super.onCreate(savedInstanceState)
        LauncherIcon.forceHappy(this)
        smsOtpManager = SmsOtpManager(this)

        enableEdgeToEdge()
        window.statusBarColor = getColor(R.color.dentigo_base)
        window.navigationBarColor = getColor(R.color.dentigo_base)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        // Resolved before setContent so that the composable's url and the first loadUrl both use
        // the same value.
        startUrl = resolveStartUrl(intent)

        setContent {
            MyApplicationTheme {
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
                val showExitDialog by viewModel.showExitDialog.collectAsStateWithLifecycle()
                val isSlowOrVpnConnection by viewModel.isSlowOrVpnConnection.collectAsStateWithLifecycle()
                val isRetrying by viewModel.isRetrying.collectAsStateWithLifecycle()
                val snackbarHostState = remember { SnackbarHostState() }

                // showSplash keeps the Compose splash composed. pageReady tells it content has
                // arrived, and revealApp drives the scale and fade of the app layer.
                var showSplash by remember { mutableStateOf(true) }
                var pageReady by remember { mutableStateOf(false) }
                var revealApp by remember { mutableStateOf(false) }
                val splashAppearedAt = remember { System.currentTimeMillis() }
                var notificationPrimerVisible by remember { mutableStateOf(false) }
                var widgetPrimerVisible by remember { mutableStateOf(false) }
                var primerNavigationUrl by remember { mutableStateOf<String?>(null) }
                // Latches after the first home URL, so the primer decision is made at most once
                // while this composition lives.
                var primerChecksDone by remember { mutableStateOf(false) }

                collectRetryRequests()

                // Restarts on every uiState change, which cancels any pending delay from the
                // previous state. Web waits out the minimum splash time, reveals, then removes the
                // splash after the exit tween. Offline drops the splash at once. Splash hides the
                // app layer again.
                LaunchedEffect(uiState) {
                    when (uiState) {
                        is ScreenState.Web -> {
                            pageReady = true
                            val elapsed = System.currentTimeMillis() - splashAppearedAt
                            val remaining = SPLASH_MIN_VISIBLE_MS - elapsed
                            if (remaining > 0L) {
                                delay(remaining)
                            }
                            revealApp = true
                            delay(SPLASH_EXIT_MS)
                            showSplash = false
                        }
                        is ScreenState.Offline -> {
                            pageReady = true
                            showSplash = false
                            revealApp = true
                        }
                        is ScreenState.Splash -> {
                            revealApp = false
                        }
                    }
                }

                // Runs on each finished page URL. Only the notification primer or the widget
                // primer is opened here; the widget primer can follow the notification primer
                // through that dialog's callbacks.
                LaunchedEffect(primerNavigationUrl) {
                    if (!primerChecksDone && isHomeUrl(primerNavigationUrl)) {
                        primerChecksDone = true
                        when {
                            shouldOfferNotificationPrimer() -> {
                                notificationPrimerVisible = true
                            }
                            shouldOfferStreakWidgetPin() -> widgetPrimerVisible = true
                            else -> {}
                        }
                    }
                }

                // Grows from 94% to full size over SPLASH_EXIT_MS while the alpha below fades from
                // 0 to 1.
                val appRevealScale by animateFloatAsState(
                    targetValue = if (revealApp) 1f else 0.94f,
                    animationSpec = tween(SPLASH_EXIT_MS.toInt(), easing = FastOutSlowInEasing),
                    label = "appRevealScale",
                )
                val appRevealAlpha by animateFloatAsState(
                    targetValue = if (revealApp) 1f else 0f,
                    animationSpec = tween(SPLASH_EXIT_MS.toInt(), easing = FastOutSlowInEasing),
                    label = "appRevealAlpha",
                )

                // Priority order: close an open exit dialog, else go back in web history unless on
                // a root page, else open the exit dialog.
                BackHandler(enabled = true) {
                    when {
                        showExitDialog -> viewModel.showExitDialog(false)
                        webView?.canGoBack() == true && !isAppRootUrl(webView?.url) -> {
                            webView?.goBack()
                        }
                        else -> viewModel.showExitDialog(true)
                    }
                }

                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    containerColor = MaterialTheme.colorScheme.background,
                    contentWindowInsets = WindowInsets(0, 0, 0, 0),
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                ) { innerPadding ->
                    Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                        // The Scaffold's insets are zeroed, so this box applies the status and
                        // navigation bar padding itself.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .statusBarsPadding()
                                .navigationBarsPadding()
                                .graphicsLayer {
                                    scaleX = appRevealScale
                                    scaleY = appRevealScale
                                    // Once the splash is gone, the alpha is pinned to 1 regardless
                                    // of the animation value.
                                    alpha = if (showSplash) appRevealAlpha else 1f
                                },
                        ) {
                            // onPageFinished restores the default cache mode after a no-cache
                            // retry. It also feeds the primer check and triggers a streak refresh.
                            DentigoWebView(
                                url = startUrl,
                                onPageStarted = { url ->
                                    updateStudyReaderCaptureProtection(url)
                                    viewModel.onPageStartedLoading()
                                },
                                onPageFinished = { url ->
                                    updateStudyReaderCaptureProtection(url)
                                    webView?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
                                    viewModel.onPageFinishedLoading()
                                    primerNavigationUrl = url
                                    refreshStreakChrome()
                                },
                                onMainFrameUrlChanged = ::updateStudyReaderCaptureProtection,
                                onProgressChanged = viewModel::onPageProgressChanged,
                                onNetworkError = { error ->
                                    webView?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
                                    viewModel.onReceivedErrorOccurred(error)
                                },
                                onShowFileChooser = ::launchFileChooser,
                                webViewProvider = { instance ->
                                    val firstAttach = webView == null
                                    webView = instance
                                    if (firstAttach) {
                                        // Only the first attached instance triggers the connection
                                        // check and the initial load. Later provider calls just
                                        // swap the reference.
                                        viewModel.checkConnectionAndProceed {
                                            instance.loadUrl(startUrl)
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxSize(),
                            )

                            // Covers the WebView while offline. Retry asks the view model to
                            // reconnect with reloadWebView as the reload action.
                            AnimatedVisibility(
                                visible = uiState is ScreenState.Offline,
                                enter = fadeIn(),
                                exit = fadeOut(),
                            ) {
                                OfflineScreen(
                                    isSlowOrVpnConnection = isSlowOrVpnConnection,
                                    onRetry = { viewModel.retryConnection(::reloadWebView) },
                                    modifier = Modifier.fillMaxSize(),
                                    isRetrying = isRetrying,
                                )
                            }

                            // Hidden while the splash is up or the offline screen is showing, so
                            // only one covering layer is visible.
                            AnimatedVisibility(
                                visible = isLoading && !showSplash && uiState !is ScreenState.Offline,
                                enter = fadeIn(),
                                exit = fadeOut(),
                                content = loadingOverlayContent,
                            )

                            AnimatedVisibility(
                                visible = showExitDialog,
                                enter = fadeIn(),
                                exit = fadeOut(),
                            ) {
                                DentigoExitDialog(
                                    onConfirmExit = {
                                        viewModel.showExitDialog(false)
                                        finish()
                                    },
                                    onDismiss = { viewModel.showExitDialog(false) },
                                )
                            }

                            AnimatedVisibility(
                                visible = notificationPrimerVisible,
                                enter = fadeIn(),
                                exit = fadeOut(),
                            ) {
                                // Both buttons mark the primer as shown so it is not offered
                                // again. Either one then chains to the widget primer when that is
                                // still worth offering.
                                DentigoNotificationPrimerDialog(
                                    onEnable = {
                                        notificationPrimerVisible = false
                                        markNotificationPrimerShown()
                                        requestNotificationPermissionIfNeeded()
                                        if (shouldOfferStreakWidgetPin()) {
                                            widgetPrimerVisible = true
                                        }
                                    },
                                    onDismiss = {
                                        notificationPrimerVisible = false
                                        markNotificationPrimerShown()
                                        if (shouldOfferStreakWidgetPin()) {
                                            widgetPrimerVisible = true
                                        }
                                    },
                                )
                            }

                            AnimatedVisibility(
                                visible = widgetPrimerVisible,
                                enter = fadeIn(),
                                exit = fadeOut(),
                            ) {
                                // Adding and dismissing both record the offer, so this primer
                                // appears at most once per install unless the preference is
                                // cleared.
                                DentigoWidgetPrimerDialog(
                                    onAdd = {
                                        widgetPrimerVisible = false
                                        markStreakWidgetPinOffered()
                                        requestStreakWidgetPin()
                                    },
                                    onDismiss = {
                                        widgetPrimerVisible = false
                                        markStreakWidgetPinOffered()
                                    },
                                )
                            }
                        }

                        // Drawn after the app box, so it sits on top until showSplash turns false.
                        if (showSplash) {
                            SplashScreen(
                                modifier = Modifier.fillMaxSize(),
                                pageReady = pageReady,
                                onExitAnimationFinished = { keepSplashOnScreen = false },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * setIntent makes later getIntent calls see this intent. Only a non-blank deep link triggers
     * navigation, and only once a WebView exists; otherwise the current page stays.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra(EXTRA_DEEP_LINK)?.takeIf { it.isNotBlank() }?.let { deepLink ->
            webView?.loadUrl(resolveDeepLink(deepLink))
        }
    }

    /**
     * Falls back to the default welcome page when there is no deep link or it is blank.
     */
    private fun resolveStartUrl(intent: Intent): String {
        intent.getStringExtra(EXTRA_DEEP_LINK)?.takeIf { it.isNotBlank() }?.let { deepLink ->
            return resolveDeepLink(deepLink)
        }
        return DEFAULT_URL
    }

    /**
     * Absolute http or https links are kept only when they point at the app origin; any other host
     * yields the default URL. Anything else is joined onto the origin with exactly one slash, so
     * both /goals and goals become the origin followed by /goals.
     */
    private fun resolveDeepLink(deepLink: String): String {
        val trimmed = deepLink.trim()
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return if (isAppOriginUrl(trimmed)) trimmed else DEFAULT_URL
        }
        return "${APP_ORIGIN.trimEnd('/')}/${trimmed.trimStart('/')}"
    }

    /**
     * Compares the encoded authority without regard to case, so a differing port or user info
     * makes the URL foreign.
     */
    private fun isAppOriginUrl(url: String): Boolean {
        val authority = Uri.parse(url).encodedAuthority ?: return false
        val appAuthority = Uri.parse(APP_ORIGIN).encodedAuthority ?: return false
        return authority.equals(appAuthority, ignoreCase = true)
    }

    /**
     * Any earlier pending callback is answered with null first, so it is not left unanswered. When
     * the WebView gives no parameters, a generic openable picker for any type is used. If building
     * or launching the intent throws, the new callback gets null and false is returned.
     */
    private fun launchFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = filePathCallback
        return try {
            val intent =
                fileChooserParams?.createIntent()
                    ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    }
            fileChooserLauncher.launch(intent)
            true
        } catch (_: Exception) {
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
            false
        }
    }

    /**
     * Below Android 13 there is no runtime notification permission, so the code goes straight to
     * syncing the token. Unlike the web variant, it does not report status when no prompt is
     * needed.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !NotificationPermissionHelper.hasPermission(this)
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            syncFcmToken()
        }
    }

    /** Requests the notification permission for the web page and reports the current status back to it. */
    fun requestNotificationPermissionFromWeb() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !NotificationPermissionHelper.hasPermission(this)
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            syncFcmToken()
            dispatchPermissionStatusToWeb()
        }
    }

    /**
     * Posted to the WebView's queue. The script checks for the page's bridge object and method
     * first, so the call does nothing on pages without them; granted is inserted as a true or
     * false literal.
     */
    fun dispatchPermissionStatusToWeb() {
        val granted = NotificationPermissionHelper.hasPermission(this)
        webView?.post {
            webView?.evaluateJavascript(
                "window.dentigoPush && window.dentigoPush.onPermissionChanged && " +
                    "window.dentigoPush.onPermissionChanged($granted);",
                null,
            )
        }
    }

    /**
     * Asynchronous; the registrar is called only when the token lookup succeeds.
     */
    private fun syncFcmToken() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            FcmTokenRegistrar.syncToken(this, token)
        }
    }

    /**
     * Offered only on Android 13 and later, only while the permission is missing, and only if the
     * preference flag was never set.
     */
    internal fun shouldOfferNotificationPrimer(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (NotificationPermissionHelper.hasPermission(this)) return false
        return !getSharedPreferences("dentigo_app", MODE_PRIVATE)
            .getBoolean("notification_primer_shown_v1", false)
    }

    /**
     * commit writes the flag synchronously before returning.
     */
    private fun markNotificationPrimerShown() {
        getSharedPreferences("dentigo_app", MODE_PRIVATE)
            .edit()
            .putBoolean("notification_primer_shown_v1", true)
            .commit()
    }

    /**
     * Not offered when a streak widget is already placed or the offer flag is set.
     */
    internal fun shouldOfferStreakWidgetPin(): Boolean {
        val manager = AppWidgetManager.getInstance(this)
        val provider = ComponentName(this, StreakWidgetProvider::class.java)
        if (manager.getAppWidgetIds(provider).isNotEmpty()) return false
        return !getSharedPreferences("dentigo_app", MODE_PRIVATE)
            .getBoolean("streak_widget_pin_offered_v3", false)
    }

    private fun markStreakWidgetPinOffered() {
        getSharedPreferences("dentigo_app", MODE_PRIVATE)
            .edit()
            .putBoolean("streak_widget_pin_offered_v3", true)
            .commit()
    }

    /**
     * Checks again for a placed widget, since one may have been added after the primer opened.
     */
    private fun requestStreakWidgetPin() {
        val manager = AppWidgetManager.getInstance(this)
        val provider = ComponentName(this, StreakWidgetProvider::class.java)
        if (manager.getAppWidgetIds(provider).isNotEmpty()) return
        StreakWidgetProvider.requestPin(this)
    }

    /**
     * Refreshes widgets and the icon, and reports the permission state, so a change made outside
     * the app reaches the page on return.
     */
    override fun onResume() {
        super.onResume()
        StreakWidgetProvider.refreshAll(this)
        refreshStreakChrome()
        dispatchPermissionStatusToWeb()
    }

    /**
     * Blank, chrome-error, data: and about:blank URLs are swapped for startUrl, so a retry reloads
     * the real page rather than the error page. The load is posted so it runs after stopLoading.
     * The no-cache mode lasts until onPageFinished or onNetworkError sets it back to default.
     */
    internal fun reloadWebView() {
        val view = webView ?: return
        view.stopLoading()
        var target = view.url.orEmpty()
        when {
            target.isBlank() -> target = startUrl
            target.startsWith("chrome-error", ignoreCase = true) -> target = startUrl
            target.startsWith("data:") -> target = startUrl
            target.equals("about:blank", ignoreCase = true) -> target = startUrl
        }
        view.post {
            // Bypass the cache for the retry.
            view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            view.loadUrl(withRetryNonce(target))
        }
    }

    /** Adds a unique `_dg_retry` query parameter, replacing any previous one. */
    private fun withRetryNonce(url: String): String {
        return try {
            val uri = Uri.parse(url)
            uri.buildUpon()
                .clearQuery()
                .apply {
                    uri.queryParameterNames.forEach { key ->
                        if (key == "_dg_retry") return@forEach
                        uri.getQueryParameters(key).forEach { value ->
                            appendQueryParameter(key, value)
                        }
                    }
                }
                .appendQueryParameter("_dg_retry", System.currentTimeMillis().toString())
                .build()
                .toString()
        } catch (_: Exception) {
            url
        }
    }

    /** Fetches the streak twice, refreshing the launcher icon and the widgets after each fetch. */
    private fun refreshStreakChrome() {
        syncLauncherIconToStreak()
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                CookieManager.getInstance().flush()
                StreakApiClient.fetch(this@MainActivity)
                withContext(Dispatchers.Main) { syncLauncherIconToStreak() }
                StreakWidgetProvider.refreshAll(this@MainActivity)
                delay(800)
                CookieManager.getInstance().flush()
                StreakApiClient.fetch(this@MainActivity)
                withContext(Dispatchers.Main) { syncLauncherIconToStreak() }
                StreakWidgetProvider.refreshAll(this@MainActivity)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Delegates to LauncherIcon.forceHappy. It is called from the main thread at each streak
     * refresh.
     */
    internal fun syncLauncherIconToStreak() {
        LauncherIcon.forceHappy(this)
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording of the window while it is set. It is
     * applied on page start, page finish and main-frame URL changes, so in-page route changes also
     * switch it.
     */
    internal fun updateStudyReaderCaptureProtection(url: String?) {
        if (isProtectedStudyReaderUrl(url, APP_ORIGIN)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * The isInitialized guard covers an onCreate that stopped before the manager was assigned. The
     * WebView is destroyed after super and its reference cleared, so later null-safe calls do
     * nothing.
     */
    override fun onDestroy() {
        if (::smsOtpManager.isInitialized) {
            smsOtpManager.unregister()
        }
        super.onDestroy()
        webView?.destroy()
        webView = null
    }
}

/** True for a study reader page on [origin]'s host: a URL with a `study` path segment. */
fun isProtectedStudyReaderUrl(url: String?, origin: String): Boolean {
    // The host must match the origin's host without regard to case, and study must be a whole path
    // segment. So /course/study/3 matches while /studying does not, and a URL without a host never
    // matches.
    if (url.isNullOrBlank()) return false
    val uri = Uri.parse(url)
    val host = Uri.parse(origin).host ?: return false
    return host.equals(uri.host, ignoreCase = true) && "study" in uri.pathSegments
}
