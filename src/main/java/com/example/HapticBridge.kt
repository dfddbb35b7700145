package com.example

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface
import kotlin.ranges.coerceIn

/**
 * Exposes Android haptics to the website's JavaScript.
 *
 * Every method is defensive: a missing vibrator or any exception from the vibrator is swallowed,
 * so a haptic call never crashes the app.
 *
 * Maps:
 *  - tap      → light tick
 *  - success  → two short pulses
 *  - error    → three pulses, the last one longer
 *  - light/medium/heavy → intensity ladder
 */
class HapticBridge(context: Context) {

    // Resolved once: on Android 12+ the vibrator lives behind VibratorManager.
    private val vibrator: Vibrator? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    } catch (_: Exception) {
        // A null vibrator makes every haptic method a silent no-op.
        null
    }

    private fun hasVibrator(): Boolean = vibrator?.hasVibrator() == true

    /** Guarded single-shot vibration. `amplitude` is 1..255, or -1 for "device default". */
    private fun oneShot(durationMs: Long, amplitude: Int = -1) {
        val v = vibrator ?: return
        // A Vibrator can exist on devices with no motor; those are skipped too.
        if (!hasVibrator()) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // An amplitude of -1 is the platform's default amplitude.
                v.vibrate(VibrationEffect.createOneShot(durationMs, amplitude))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(durationMs)
            }
        } catch (_: Exception) {
            // Silent.
        }
    }

    /** Guarded pattern. `timings` alternates off/on starting with an off gap; repeat = -1 (play once). */
    private fun pattern(timings: LongArray, amplitudes: IntArray? = null) {
        val v = vibrator ?: return
        if (!hasVibrator()) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect = if (amplitudes != null) {
                    // Repeat index -1 plays the waveform once, and amplitudes must be the same
                    // length as timings.
                    VibrationEffect.createWaveform(timings, amplitudes, -1)
                } else {
                    VibrationEffect.createWaveform(timings, -1)
                }
                v.vibrate(effect)
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(timings, -1)
            }
        } catch (_: Exception) {
            // Silent.
        }
    }

    /**
     * A system-tuned predefined effect when the device supports it (API 29+), otherwise a plain
     * one-shot at [fallbackMs].
     */
    private fun predefined(effectId: Int, fallbackMs: Long) {
        val v = vibrator ?: return
        if (!hasVibrator()) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                v.vibrate(VibrationEffect.createPredefined(effectId))
            } else {
                // Below API 29, or when the predefined effect throws, the plain one-shot plays
                // instead.
                oneShot(fallbackMs)
            }
        } catch (_: Exception) {
            oneShot(fallbackMs)
        }
    }

    /**
     * Page JavaScript can reach only methods carrying this annotation.
     */
    @JavascriptInterface
    fun tap() {
        predefined(VibrationEffect.EFFECT_TICK, 18)
    }

    @JavascriptInterface
    fun light() {
        predefined(VibrationEffect.EFFECT_TICK, 18)
    }

    @JavascriptInterface
    fun medium() {
        predefined(VibrationEffect.EFFECT_CLICK, 32)
    }

    @JavascriptInterface
    fun heavy() {
        predefined(VibrationEffect.EFFECT_HEAVY_CLICK, 55)
    }

    // Two short pulses.
    @JavascriptInterface
    fun success() {
        // 0 ms wait, 25 ms on, 90 ms gap, 40 ms on.
        pattern(longArrayOf(0, 25, 90, 40))
    }

    // Three pulses, the last one longer.
    @JavascriptInterface
    fun error() {
        // 0 ms wait, then 55 on, 60 off, 55 on, 60 off, 90 on.
        pattern(longArrayOf(0, 55, 60, 55, 60, 90))
    }

    @JavascriptInterface
    fun vibrate(durationMs: Int) {
        // Page input is clamped: 0 becomes 5 ms, and 5000 becomes 1000 ms.
        oneShot(durationMs.toLong().coerceIn(5, 1000))
    }
}
