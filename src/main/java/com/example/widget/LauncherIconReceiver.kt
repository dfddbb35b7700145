/*
 * Restores the Happy launcher icon through LauncherIcon.forceHappy whenever the device finishes
 * booting or this app is updated; other broadcasts are ignored.
 */
package com.example.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Força o ícone Happy ao reiniciar/atualizar o app.
 */
class LauncherIconReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> LauncherIcon.forceHappy(context)
        }
    }
}
