/*
 * Persists one StreakSnapshot as a JSON string in private SharedPreferences, using the same keys
 * as the streak API, so load rebuilds it much as an API response is parsed. StreakApiClient saves
 * after each successful fetch, reads the snapshot as a fallback, and clears it on 401.
 */
package com.example.widget

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object StreakCache {
    private const val PREFS = "dentigo_streak_widget"
    private const val KEY_JSON = "snapshot_json"

    fun save(context: Context, snapshot: StreakSnapshot) {
        val weekArray = JSONArray()
        snapshot.week.forEach { day ->
            weekArray.put(
                JSONObject()
                    .put("date", day.date)
                    .put("label", day.label)
                    .put("done", day.done)
                    .put("is_today", day.isToday)
            )
        }
        val json = JSONObject()
            .put("current_streak", snapshot.currentStreak)
            .put("max_streak", snapshot.maxStreak)
            .put("last_activity_date", snapshot.lastActivityDate)
            .put("studied_today", snapshot.studiedToday)
            .put("logged_in", snapshot.loggedIn)
            .put("mascot_state", snapshot.mascotState)
            .put("week", weekArray)
            .toString()

        // apply() writes asynchronously, and a later save replaces the single stored snapshot.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, json)
            .apply()
    }

    fun load(context: Context): StreakSnapshot? {
        // Returns null when nothing is stored or the stored JSON cannot be read; StreakApiClient
        // then falls back to a logged-out snapshot.
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_JSON, null) ?: return null
        return try {
            val root = JSONObject(json)
            val weekArray = root.optJSONArray("week")
            val week = mutableListOf<StreakDay>()
            if (weekArray != null) {
                for (i in 0 until weekArray.length()) {
                    val item = weekArray.getJSONObject(i)
                    week.add(
                        StreakDay(
                            date = item.optString("date"),
                            label = item.optString("label"),
                            done = item.optBoolean("done"),
                            isToday = item.optBoolean("is_today")
                        )
                    )
                }
            }
            val currentStreak = root.optInt("current_streak", 0)
            val maxStreak = root.optInt("max_streak", 0)
            val lastActivityDate = root.optString("last_activity_date").ifBlank { null }
            val studiedToday = root.optBoolean("studied_today", false)
            // An empty stored week becomes the default week, as in the API parser.
            val resolvedWeek = if (week.isEmpty()) StreakSnapshot.defaultWeek() else week
            // A stored snapshot without logged_in counts as logged in.
            val loggedIn = root.optBoolean("logged_in", true)
            var mascotState = root.optString("mascot_state")
            if (mascotState.isNullOrBlank()) {
                // Same rule as the API parser, except that a logged-out snapshot never defaults to
                // "sad": loggedIn false with a streak of 0 gives "neutral".
                mascotState = if (loggedIn && !studiedToday && currentStreak <= 0) "sad" else "neutral"
            }
            StreakSnapshot(
                currentStreak = currentStreak,
                maxStreak = maxStreak,
                lastActivityDate = lastActivityDate,
                studiedToday = studiedToday,
                week = resolvedWeek,
                loggedIn = loggedIn,
                mascotState = mascotState
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Removes only the snapshot key; the preferences file itself stays.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_JSON)
            .apply()
    }
}
