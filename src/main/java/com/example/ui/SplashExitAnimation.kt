/*
 * Drives the splash alpha to 0 over MainActivity.SPLASH_EXIT_MS with an easing that starts slow
 * and speeds up.
 */
package com.example.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import com.example.MainActivity

internal suspend fun animateExitAlpha(alpha: Animatable<Float, AnimationVector1D>) {
    // Narrows the Long constant to the Int that tween takes.
    alpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = MainActivity.SPLASH_EXIT_MS.toInt(), easing = FastOutLinearInEasing)
    )
}
