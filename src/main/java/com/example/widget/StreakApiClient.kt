/*
 * Fetches the user's streak from the server with the WebView session cookie and always returns a
 * StreakSnapshot instead of throwing. A parsed 2xx body is saved to StreakCache. A missing cookie,
 * a non-2xx status other than 401, or any exception returns the cached snapshot, or
 * StreakSnapshot.loggedOut() if nothing is cached. The blocking call runs on Dispatchers.IO.
 */
package com.example.widget

import android.content.Context
import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object StreakApiClient {
    private const val TAG = "StreakApiClient"
    /** The API server's address: the system property `dentigo.api.base`, or the beta server. */
    val API_BASE: String get() = System.getProperty("dentigo.api.base") ?: "https://beta.streakwidget.example"
    private val STREAK_ENDPOINT get() = "$API_BASE/api/streak"

    /**
     * One shared client. A 12-second connect or read timeout throws, and the catch in fetch turns
     * that into the cached fallback.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    suspend fun fetch(context: Context): StreakSnapshot = withContext(Dispatchers.IO) {
        try {
            // If no cookie is found, flush is called and the cookie is read again before giving
            // up. The cookie is sent as-is in the Cookie header.
            val cookieManager = CookieManager.getInstance()
            var cookie = cookieManager.getCookie(API_BASE)
            if (cookie.isNullOrBlank()) {
                cookieManager.flush()
            }
            cookie = cookieManager.getCookie(API_BASE)
            if (cookie.isNullOrBlank()) {
                val cached = StreakCache.load(context)
                if (cached != null) return@withContext cached
                return@withContext StreakSnapshot.loggedOut()
            }

            val request = Request.Builder()
                .url(STREAK_ENDPOINT)
                .get()
                .header("Accept", "application/json")
                .header("Cookie", cookie)
                .build()

            client.newCall(request).execute().use { response ->
                when (response.code) {
                    // A 401 is treated as an ended session, unlike other errors: the cached data
                    // is dropped and a logged-out snapshot is returned.
                    401 -> {
                        StreakCache.clear(context)
                        return@withContext StreakSnapshot.loggedOut()
                    }
                    !in 200..299 -> {
                        val cached = StreakCache.load(context)
                        if (cached != null) return@withContext cached
                        return@withContext StreakSnapshot.loggedOut()
                    }
                }

                // An empty or non-JSON body makes JSONObject throw in parse and lands in the catch
                // below. Nothing is saved in that case, and the cached snapshot is used.
                val body = response.body?.string().orEmpty()
                val snapshot = parse(body)
                StreakCache.save(context, snapshot)
                return@withContext snapshot
            }
        } catch (e: Exception) {
            val cached = StreakCache.load(context)
            if (cached != null) return@withContext cached
            return@withContext StreakSnapshot.loggedOut()
        }
    }

    private fun parse(json: String): StreakSnapshot {
        val root = JSONObject(json)
        // A missing or empty week array is replaced by StreakSnapshot.defaultWeek(). An element
        // that is not an object throws and fails the whole fetch.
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
        if (week.isEmpty()) week.addAll(StreakSnapshot.defaultWeek())

        val studiedToday = root.optBoolean("studied_today", false)
        val currentStreak = root.optInt("current_streak", 0)
        // When the server sends no mascot_state, it is derived here. Not studied today with a
        // streak of 0 gives "sad"; a streak of 3 without study today, or any day already studied,
        // gives "neutral".
        var state = root.optString("mascot_state")
        if (state.isNullOrBlank()) {
            state = if (!studiedToday && currentStreak <= 0) "sad" else "neutral"
        }

        return StreakSnapshot(
            currentStreak = currentStreak,
            maxStreak = root.optInt("max_streak", 0),
            lastActivityDate = root.optString("last_activity_date").ifBlank { null },
            studiedToday = studiedToday,
            week = week,
            loggedIn = true,
            mascotState = state
        )
    }
}
