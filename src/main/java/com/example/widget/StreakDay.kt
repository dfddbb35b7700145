/*
 * One day of the streak week, as read from the API or the cache.
 */
package com.example.widget

data class StreakDay(
    val date: String,
    val label: String,
    val done: Boolean,
    val isToday: Boolean
)
