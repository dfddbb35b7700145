/*
 * Hides the splash overlay once the screen is connected (web or offline), keeping it up at least
 * SPLASH_MIN_VISIBLE_MS after splashStartedAt, then revealing the app and giving the exit
 * SPLASH_EXIT_MS before removal.
 */
package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

@Composable
internal fun runSplashTimer(
    splashStartedAt: Long,
    screenStateState: State<ScreenState>,
    splashExitingState: MutableState<Boolean>,
    splashOverlayVisibleState: MutableState<Boolean>,
    appRevealedState: MutableState<Boolean>,
) {
    val screenState by screenStateState
    var isSplashExiting by splashExitingState
    var isSplashOverlayVisible by splashOverlayVisibleState
    var isAppRevealed by appRevealedState
    androidx.compose.runtime.LaunchedEffect(screenState, isSplashExiting, isSplashOverlayVisible) {
        val isConnected = screenState is ScreenState.Web || screenState is ScreenState.Offline
        if (isConnected && isSplashOverlayVisible) {
            // Setting a key restarts this effect; a restart during the exit only finishes it.
            if (!isSplashExiting) {
                val elapsed = System.currentTimeMillis() - splashStartedAt
                // Only the rest of the minimum is waited: with 300 ms elapsed and a 1000 ms
                // minimum, the delay is 700 ms; past the minimum there is no wait.
                if (elapsed < MainActivity.SPLASH_MIN_VISIBLE_MS) {
                    delay(MainActivity.SPLASH_MIN_VISIBLE_MS - elapsed)
                }
                isAppRevealed = true
                isSplashExiting = true
            }
            delay(MainActivity.SPLASH_EXIT_MS)
            // This key change restarts the effect once more, but the overlay is no longer visible,
            // so that run does nothing.
            isSplashOverlayVisible = false
        }
    }
}
