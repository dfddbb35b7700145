package com.example

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val networkMonitor = NetworkMonitor(application)

    private val _uiState = MutableStateFlow<ScreenState>(ScreenState.Splash)
    val uiState: StateFlow<ScreenState> = _uiState.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _webLoadProgress = MutableStateFlow(0f)
    val webLoadProgress: StateFlow<Float> = _webLoadProgress.asStateFlow()

    private val _showExitDialog = MutableStateFlow(false)
    val showExitDialog: StateFlow<Boolean> = _showExitDialog.asStateFlow()

    private val _isSlowOrVpnConnection = MutableStateFlow(false)
    val isSlowOrVpnConnection: StateFlow<Boolean> = _isSlowOrVpnConnection.asStateFlow()

	private val _isRetrying = MutableStateFlow(false)
	val isRetrying: StateFlow<Boolean> = _isRetrying.asStateFlow()

	/**
	 * One buffer slot lets tryEmit succeed while the collector is busy; a further request while
	 * the slot is full, or with no collector, is lost.
	 */
	private val _retryRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
	val retryRequests: SharedFlow<Unit> = _retryRequests.asSharedFlow()

    private val _backExitHint = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val backExitHint: SharedFlow<Unit> = _backExitHint.asSharedFlow()

    private var hasLoadedSuccessfullyOnce = false
    private var hasErrorOccurred = false
    
    private var loadingTimerJob: Job? = null
    private var timeoutTimerJob: Job? = null
    private var retryWatchdogJob: Job? = null

    init {
        // Observe network changes: go Offline when the connection drops on Web, auto-retry when it returns on Offline
        viewModelScope.launch {
            networkMonitor.isConnected.collect { isConnected ->
                if (!isConnected) {
                    // If we are currently on the web view and lose connection, jump right to Offline screen
                    if (_uiState.value == ScreenState.Web) {
                        showOfflineScreen(isSlow = false)
                    }
                } else {
                    // If connection is restored and we were Offline, request a retry (at most once per 8 seconds)
                    if (_uiState.value == ScreenState.Offline && !_isRetrying.value) {
                        val now = System.currentTimeMillis()
                        // lastAutoRetryAt starts at 0, so the first restore always passes; later
                        // restores within 8000 ms of the last auto retry are skipped.
                        if (now - lastAutoRetryAt > 8000) {
                            lastAutoRetryAt = now
                            requestRetry()
                        }
                    }
                }
            }
        }
    }

    fun checkConnectionAndProceed(onSuccess: () -> Unit) {
        // Clear flags left from an earlier failure before continuing.
        _isSlowOrVpnConnection.value = false
        hasErrorOccurred = false
        onSuccess()
    }

    fun onPageStartedLoading() {
        // Cancel the timers of an earlier load first, or its 45 s timeout could still force
        // Offline during this one.
        cancelTimers()
        hasErrorOccurred = false
        
        // 1. Show loading indicator only after a slight delay (1.0s), and not while on Splash
        loadingTimerJob = viewModelScope.launch {
            // The delay keeps the spinner hidden for loads that finish within a second.
            delay(1000)
            if (_uiState.value != ScreenState.Splash) {
                _isLoading.value = true
            }
        }
        
        // 2. Timeout: Schedule a real timeout switch to Offline screen at 45 seconds
        timeoutTimerJob = viewModelScope.launch {
            delay(45000)
            showOfflineScreen(isSlow = true)
        }
    }

    fun onPageFinishedLoading() {
		cancelTimers()
		cancelRetryWatchdog()
		_isLoading.value = false
		_webLoadProgress.value = 1f
		// A finished load ends retry mode.
		_isRetrying.value = false
        // An error recorded during this load wins over the finish event, so a failed page still
        // ends on Offline.
        if (!hasErrorOccurred) {
            hasLoadedSuccessfullyOnce = true
            if (_uiState.value != ScreenState.Web) {
                _uiState.value = ScreenState.Web
            }
        } else {
            _uiState.value = ScreenState.Offline
        }
    }

    fun onPageProgressChanged(progress: Int) {
        // Keep loading spinner/HUD driven by real progress when available
        _webLoadProgress.value = progress / 100f
        if (progress >= 100) {
            if (!hasErrorOccurred) {
                _isLoading.value = false
            }
        }
    }

    fun onReceivedErrorOccurred(isSslOrNetworkError: Boolean) {
        // Any real WebView error should immediately switch to Offline screen.
        cancelTimers()
        hasErrorOccurred = true
        showOfflineScreen(isSlow = isSslOrNetworkError)
    }

    fun showOfflineScreen(isSlow: Boolean) {
        // Clear every pending timer and retry flag so no earlier job can turn the spinner back on
        // over the Offline screen.
        cancelTimers()
        cancelRetryWatchdog()
        _isLoading.value = false
        _isRetrying.value = false
        _isSlowOrVpnConnection.value = isSlow
        _uiState.value = ScreenState.Offline
    }

	fun retryConnection(onRetryLoad: () -> Unit) {
		if (_isRetrying.value) return
		_isSlowOrVpnConnection.value = false
		hasErrorOccurred = false
		// Set before onRetryLoad runs, so a retry triggered from inside that callback or by a
		// reconnect in the meantime is ignored.
		_isRetrying.value = true
		_isLoading.value = false
		cancelRetryWatchdog()
		// Watchdog: if WebView never reports any lifecycle event,
		// stop the spinner after a short window so user can see the Offline screen again.
		retryWatchdogJob = viewModelScope.launch {
			// Only ends retry mode; the screen stays Offline unless a page finish moves it to Web.
			delay(12000)
			// If we are still retrying on the Offline screen, end retry mode.
			if (_isRetrying.value && _uiState.value == ScreenState.Offline) {
				_isRetrying.value = false
			}
		}
		onRetryLoad()
	}

    fun requestRetry() {
        if (_isRetrying.value) return
        _retryRequests.tryEmit(Unit)
    }

	private var lastAutoRetryAt: Long = 0

    fun requestBackExitHint() {
        _backExitHint.tryEmit(Unit)
    }

    fun showExitDialog(show: Boolean) {
        _showExitDialog.value = show
    }

    fun isNetworkAvailable(): Boolean {
        return networkMonitor.isNetworkAvailable()
    }

    private fun cancelTimers() {
        loadingTimerJob?.cancel()
        timeoutTimerJob?.cancel()
    }

	private fun cancelRetryWatchdog() {
		retryWatchdogJob?.cancel()
		retryWatchdogJob = null
	}

    override fun onCleared() {
        super.onCleared()
	cancelTimers()
	cancelRetryWatchdog()
    }
}
