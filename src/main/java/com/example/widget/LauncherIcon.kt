package com.example.widget

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

/**
 * Estado do ícone de launcher: sempre mascote "Happy".
 */
object LauncherIcon {

    /**
     * Garante o alias HAPPY ativo e o SAD desativado. Repete a aplicação
     * algumas vezes com atraso, na thread principal.
     */
    fun forceHappy(context: Context) {
        // Sets the aliases now and again after 400 ms, 1.5 s and 4 s. Each pass writes the same
        // states, so the repeats are harmless.
        apply(context)
        val h = Handler(Looper.getMainLooper())
        h.postDelayed({ apply(context) }, 400L)
        h.postDelayed({ apply(context) }, 1500L)
        h.postDelayed({ apply(context) }, 4000L)
    }

    private fun apply(context: Context) {
        try {
            val pm = context.packageManager
            val happy = resolveAlias(context, HAPPY)
            val sad = resolveAlias(context, SAD)
            // SAD is disabled before HAPPY is enabled. An exception stops the rest of the pass,
            // and the delayed passes run it again.
            pm.setComponentEnabledSetting(
                sad,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            pm.setComponentEnabledSetting(
                happy,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Devolve o ComponentName do alias, tentando o nome de classe sob `com.example`
     * e sob o packageName do app. Usa o primeiro que realmente resolve no PackageManager.
     */
    private fun resolveAlias(context: Context, simpleName: String): ComponentName {
        val pkg = context.packageName
        val candidates = arrayOf("com.example.$simpleName", "$pkg.$simpleName")
        for (cls in candidates) {
            val cn = ComponentName(pkg, cls)
            try {
                // Throws when the name isn't declared. GET_DISABLED_COMPONENTS lets a disabled
                // alias still match.
                context.packageManager.getActivityInfo(cn, PackageManager.GET_DISABLED_COMPONENTS)
                return cn
            } catch (_: Exception) {
            }
        }
        // If neither name resolves, the com.example name is used, and any resulting failure is
        // swallowed by apply.
        return ComponentName(pkg, "com.example.$simpleName")
    }

    private const val HAPPY = "MainActivityHappy"
    private const val SAD = "MainActivitySad"
}
