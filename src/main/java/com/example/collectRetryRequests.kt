/*
 * While composed, feeds every view model retry request into a RetryCollector.
 */
package com.example

import androidx.compose.runtime.Composable

@Composable
internal fun MainActivity.collectRetryRequests() {
    androidx.compose.runtime.LaunchedEffect(Unit) {
        viewModel.retryRequests.collect(RetryCollector(this@collectRetryRequests))
    }
}
