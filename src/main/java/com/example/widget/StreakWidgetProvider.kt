package com.example.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import com.example.MainActivity
import com.example.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Home-screen streak widget: streak count, status line, mascot and a
 * seven-day calendar row (res/layout/widget_streak).
 */
internal class StreakWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        for (id in appWidgetIds) {
            // Cached or logged-out state renders at once, so the widget is never blank while the
            // fetch runs.
            val cached = StreakCache.load(context) ?: StreakSnapshot.loggedOut()
            val views = buildViews(context, cached)
            appWidgetManager.updateAppWidget(id, views)
        }
        // A single refresh after the loop updates every placed instance, not only the ids passed
        // in here.
        refreshAll(context)
    }

    override fun onEnabled(context: Context) {
        // First widget just added — kick off a network fetch.
        refreshAll(context)
    }

    companion object {
        /**
         * SupervisorJob keeps one failed fetch from cancelling this shared scope, so later
         * refreshes still run.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // Calendar slot view IDs, one per day column (day0..day6).
        private val dayLabelIds = intArrayOf(
            R.id.day0_label, R.id.day1_label, R.id.day2_label, R.id.day3_label,
            R.id.day4_label, R.id.day5_label, R.id.day6_label,
        )
        private val dayCircleIds = intArrayOf(
            R.id.day0_circle, R.id.day1_circle, R.id.day2_circle, R.id.day3_circle,
            R.id.day4_circle, R.id.day5_circle, R.id.day6_circle,
        )
        private val dayCheckIds = intArrayOf(
            R.id.day0_check, R.id.day1_check, R.id.day2_check, R.id.day3_check,
            R.id.day4_check, R.id.day5_check, R.id.day6_check,
        )

        /** Fetch fresh data from the API and push to every already-placed widget. */
        fun refreshAll(context: Context) {
            scope.launch {
                val snapshot = StreakApiClient.fetch(context)
                // One RemoteViews is built and pushed to every placed id; if none are placed,
                // nothing is updated.
                val views = buildViews(context, snapshot)
                val mgr = AppWidgetManager.getInstance(context)
                val ids = mgr.getAppWidgetIds(
                    ComponentName(context, StreakWidgetProvider::class.java),
                )
                for (id in ids) mgr.updateAppWidget(id, views)
            }
        }

        /**
         * Trigger the system "pin this widget" prompt. On Android < 8
         * (or launchers that don't support pinning) this does nothing.
         */
        fun requestPin(context: Context) {
            // requestPinAppWidget exists only from API 26 (O).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = AppWidgetManager.getInstance(context)
            if (!mgr.isRequestPinAppWidgetSupported) return
            val provider = ComponentName(context, StreakWidgetProvider::class.java)
            // The pin callback broadcast comes back to this provider with action "PINNED"; apps
            // targeting Android 12+ must give every PendingIntent a mutability flag.
            val pending = PendingIntent.getBroadcast(
                context,
                42,
                Intent(context, StreakWidgetProvider::class.java).setAction("PINNED"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            mgr.requestPinAppWidget(provider, /* extras = */ null, pending)
        }

        /**
         * Build the RemoteViews for one widget instance. Pulled out so that
         * onUpdate + refreshAll render identically.
         */
        fun buildViews(context: Context, snapshot: StreakSnapshot): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_streak)

            // Streak count.
            views.setTextViewText(
                R.id.widget_streak_count,
                context.getString(R.string.widget_streak_days_format, snapshot.currentStreak),
            )

            // Status line. Picks the message based on login + study state.
            val statusText = when {
                // Login is checked first, so a logged-out snapshot shows the hint even if
                // studiedToday is set.
                !snapshot.loggedIn -> context.getString(R.string.widget_streak_login_hint)
                snapshot.studiedToday -> context.getString(R.string.widget_streak_done_today)
                else -> context.getString(R.string.widget_streak_missed)
            }
            views.setTextViewText(R.id.widget_status, statusText)

            // Mascot is always visible, whatever the mascot state.
            views.setViewVisibility(R.id.widget_mascot, android.view.View.VISIBLE)

            // Calendar — 7 columns, Sat → Fri, with today highlighted.
            val week = snapshot.week
            for (i in 0 until 7) {
                // A week shorter than seven leaves the trailing slots blank with empty circles;
                // entries past index 6 are never shown.
                val day = week.getOrNull(i)
                views.setTextViewText(dayLabelIds[i], day?.label ?: "")
                if (day == null) {
                    views.setImageViewResource(dayCircleIds[i], R.drawable.widget_day_empty_blue)
                    // Every path sets the check's visibility explicitly, so no slot relies on the
                    // layout default.
                    views.setViewVisibility(dayCheckIds[i], android.view.View.GONE)
                    continue
                }
                when {
                    // Today + done = today circle + blue checkmark
                    day.done && day.isToday -> {
                        // This branch must come before the plain done case, or a finished today
                        // would be drawn as a past day.
                        views.setImageViewResource(dayCircleIds[i], R.drawable.widget_day_today_blue)
                        views.setImageViewResource(dayCheckIds[i], R.drawable.widget_check_blue)
                        views.setViewVisibility(dayCheckIds[i], android.view.View.VISIBLE)
                    }
                    // Past + done = done circle with white check
                    day.done -> {
                        views.setImageViewResource(dayCircleIds[i], R.drawable.widget_day_done_blue)
                        views.setImageViewResource(dayCheckIds[i], R.drawable.widget_check_white)
                        views.setViewVisibility(dayCheckIds[i], android.view.View.VISIBLE)
                    }
                    // Today + not yet done = today circle, no check
                    day.isToday -> {
                        views.setImageViewResource(dayCircleIds[i], R.drawable.widget_day_today_blue)
                        views.setViewVisibility(dayCheckIds[i], android.view.View.GONE)
                    }
                    // Any other day not studied = empty circle
                    else -> {
                        views.setImageViewResource(dayCircleIds[i], R.drawable.widget_day_empty_blue)
                        views.setViewVisibility(dayCheckIds[i], android.view.View.GONE)
                    }
                }
            }

            // Tap anywhere on the widget → open the in-app goals screen.
            // NEW_TASK + CLEAR_TOP reuses the existing MainActivity task
            // instead of stacking duplicates.
            val openApp = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(MainActivity.EXTRA_DEEP_LINK, "fa/goals")
            }
            // Request code 0 is shared by all instances; extras don't count when matching
            // PendingIntents, so FLAG_UPDATE_CURRENT rewrites the extras of the existing one.
            val pending = PendingIntent.getActivity(
                context,
                0,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_root, pending)

            return views
        }
    }
}
