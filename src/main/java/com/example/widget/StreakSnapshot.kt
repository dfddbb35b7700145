package com.example.widget

import java.time.LocalDate
import java.time.ZoneId

/**
 * What the widget needs to render.
 */
data class StreakSnapshot(
    val currentStreak: Int,
    val maxStreak: Int,
    val lastActivityDate: String?,
    val studiedToday: Boolean,
    val week: List<StreakDay>,
    val loggedIn: Boolean,
    val mascotState: String = "neutral",
) {
    /**
     * Always false; mascotState is not consulted.
     */
    val isCrying: Boolean get() = false

    companion object {
        private val TEHRAN: ZoneId = ZoneId.of("Asia/Tehran")

        // Iran's week: شنبه (Sat) .. جمعه (Fri)
        private val IRAN_DAY_LABELS = listOf("ش", "ی", "د", "س", "چ", "پ", "ج")

        fun loggedOut(): StreakSnapshot = StreakSnapshot(
            currentStreak = 0,
            maxStreak = 0,
            lastActivityDate = null,
            studiedToday = false,
            week = defaultWeek(),
            loggedIn = false,
            mascotState = "neutral",
        )

        /**
         * Build the Sat→Fri week containing today, with no day marked done.
         * Used as the empty state before any server response lands.
         */
        fun defaultWeek(): List<StreakDay> {
            // Tehran zone, so the week follows the date in Iran rather than the device's own zone.
            val today = LocalDate.now(TEHRAN)
            // Iran week: شنبه is row 0, جمعه is row 6.
            // Java DayOfWeek: MONDAY=1 … SUNDAY=7 → Iran index: (value+1) % 7
            val todayIdx = (today.dayOfWeek.value + 1) % 7
            return IRAN_DAY_LABELS.mapIndexed { i, label ->
                val offset = (todayIdx - i).toLong()
                // Negative offsets move forward: with today Monday (index 2), slot 6 gets offset
                // -4, the coming Friday. Dates are ISO yyyy-MM-dd strings.
                val date = today.minusDays(offset).toString()
                StreakDay(date = date, label = label, done = false, isToday = i == todayIdx)
            }
        }
    }
}
