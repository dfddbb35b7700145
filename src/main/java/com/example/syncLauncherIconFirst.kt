/*
 * When first composed, aligns the launcher icon with the current streak once.
 */
package com.example

import androidx.compose.runtime.Composable

@Composable
internal fun MainActivity.syncLauncherIconFirst() {
    androidx.compose.runtime.LaunchedEffect(Unit) {
        syncLauncherIconToStreak()
    }
}
