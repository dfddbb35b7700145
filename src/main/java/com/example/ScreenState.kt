package com.example

/** What the activity shows: the splash while the first page loads, the web page, or the offline screen. */
sealed class ScreenState {
    data object Splash : ScreenState()
    data object Web : ScreenState()
    data object Offline : ScreenState()
}
