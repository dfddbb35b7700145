package com.example.ui

import android.content.Context
import android.webkit.WebView

/** The WebView that shows the learning site. */
class DentigoAppWebView(context: Context) : WebView(context)
