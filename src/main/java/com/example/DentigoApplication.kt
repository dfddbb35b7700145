package com.example

import android.app.Application
import com.example.notifications.NotificationHelper
import com.example.widget.LauncherIcon
import com.google.firebase.FirebaseApp

class DentigoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Initialize Firebase only if no app has been set up yet.
        // Initializing an already configured Firebase app throws, so skip it then; any other
        // startup failure is swallowed so launch continues.
        if (FirebaseApp.getApps(this).isEmpty()) {
            try { FirebaseApp.initializeApp(this) } catch (_: Exception) {}
        }

        NotificationHelper.createChannels(this)

        // Always start with the happy launcher icon.
        LauncherIcon.forceHappy(this)
    }
}
