package com.example

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ui.LoadingOverlay

// Content of the animated loading overlay: a full-screen LoadingOverlay.
val loadingOverlayContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    LoadingOverlay(modifier = Modifier.fillMaxSize())
}
