package com.example.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateExitAlpha(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 520, easing = FastOutLinearInEasing)
    )
}
