/*
 * Each emitted retry request asks the view model to retry, with a WebView reload as its callback.
 */
package com.example

import kotlinx.coroutines.flow.FlowCollector

internal class RetryCollector(private val activity: MainActivity) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        activity.viewModel.retryConnection {
            activity.reloadWebView()
        }
    }
}
