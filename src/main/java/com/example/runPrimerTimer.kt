/*
 * Once a home page finishes loading, waits 2.5 seconds and then offers at most one primer: the
 * notification primer if wanted, otherwise the streak widget pin.
 */
package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

@Composable
internal fun MainActivity.runPrimerTimer(
    primerSequenceStartedState: MutableState<Boolean>,
    lastFinishedUrlState: MutableState<String>,
    showNotificationPrimerState: MutableState<Boolean>,
    showWidgetPrimerState: MutableState<Boolean>,
) {
    var isPrimerSequenceStarted by primerSequenceStartedState
    val lastFinishedUrl by lastFinishedUrlState
    var showNotificationPrimer by showNotificationPrimerState
    var showWidgetPrimer by showWidgetPrimerState
    androidx.compose.runtime.LaunchedEffect(lastFinishedUrl) {
        // Reruns on each new finished URL, but skips non-home pages and any run after the sequence
        // has begun.
        if (isPrimerSequenceStarted || !MainActivity.isHomeUrl(lastFinishedUrl)) return@LaunchedEffect

        // Marked before waiting, so a later home load cannot start another sequence.
        isPrimerSequenceStarted = true
        delay(2500)

        if (shouldOfferNotificationPrimer()) {
            showNotificationPrimer = true
        } else if (shouldOfferStreakWidgetPin()) {
            showWidgetPrimer = true
        }
    }
}
