/*
 * Maps each kind of push message to the string the server sends, a channel id, channel name and
 * description resources, fallback title and body resources, and an urgency flag.
 * NotificationHelper.createChannels walks every entry to build the channels. show reads one
 * entry's fields to build a notification. fromServerId turns an incoming server string back into
 * an entry.
 */
package com.example.notifications

import androidx.annotation.StringRes
import com.example.R

/**
 * serverId must be unique across entries, since fromServerId returns the first match. channelId is
 * the channel's key on the device, so changing it leaves the channel already created under the old
 * id in place.
 */
enum class NotificationType(
    val serverId: String,
    val channelId: String,
    @StringRes val channelNameRes: Int,
    @StringRes val channelDescRes: Int,
    @StringRes val defaultTitleRes: Int,
    @StringRes val defaultBodyRes: Int,
    val isUrgent: Boolean
) {
    /**
     * Entries are declared in the order in which createChannels registers their channels.
     */
    DAILY_GOAL(
        serverId = "daily_goal_reminder",
        channelId = "dentigo_daily_goal",
        channelNameRes = R.string.notif_channel_daily_goal_name,
        channelDescRes = R.string.notif_channel_daily_goal_desc,
        defaultTitleRes = R.string.notif_daily_goal_title,
        defaultBodyRes = R.string.notif_daily_goal_body,
        isUrgent = false
    ),
    PRACTICE_REMINDER(
        serverId = "practice_reminder",
        channelId = "dentigo_practice",
        channelNameRes = R.string.notif_channel_practice_name,
        channelDescRes = R.string.notif_channel_practice_desc,
        defaultTitleRes = R.string.notif_practice_title,
        defaultBodyRes = R.string.notif_practice_body,
        isUrgent = false
    ),
    /**
     * One of the two urgent entries, together with ADMIN_PURCHASE: isUrgent gives its channel
     * IMPORTANCE_HIGH and its notifications PRIORITY_HIGH for versions without channels.
     */
    STREAK_SAVE(
        serverId = "streak_save",
        channelId = "dentigo_streak_save",
        channelNameRes = R.string.notif_channel_streak_save_name,
        channelDescRes = R.string.notif_channel_streak_save_desc,
        defaultTitleRes = R.string.notif_streak_save_title,
        defaultBodyRes = R.string.notif_streak_save_body,
        isUrgent = true
    ),
    HEARTS_FULL(
        serverId = "hearts_full",
        channelId = "dentigo_hearts",
        channelNameRes = R.string.notif_channel_hearts_name,
        channelDescRes = R.string.notif_channel_hearts_desc,
        defaultTitleRes = R.string.notif_hearts_full_title,
        defaultBodyRes = R.string.notif_hearts_full_body,
        isUrgent = false
    ),
    STREAK_MILESTONE(
        serverId = "streak_milestone",
        channelId = "dentigo_streak",
        channelNameRes = R.string.notif_channel_streak_name,
        channelDescRes = R.string.notif_channel_streak_desc,
        defaultTitleRes = R.string.notif_streak_milestone_title,
        defaultBodyRes = R.string.notif_streak_milestone_body,
        isUrgent = false
    ),
    ACHIEVEMENT(
        serverId = "achievement",
        channelId = "dentigo_achievement",
        channelNameRes = R.string.notif_channel_achievement_name,
        channelDescRes = R.string.notif_channel_achievement_desc,
        defaultTitleRes = R.string.notif_achievement_title,
        defaultBodyRes = R.string.notif_achievement_body,
        isUrgent = false
    ),
    LEADERBOARD(
        serverId = "leaderboard",
        channelId = "dentigo_leaderboard",
        channelNameRes = R.string.notif_channel_leaderboard_name,
        channelDescRes = R.string.notif_channel_leaderboard_desc,
        defaultTitleRes = R.string.notif_leaderboard_title,
        defaultBodyRes = R.string.notif_leaderboard_body,
        isUrgent = false
    ),
    COME_BACK(
        serverId = "come_back",
        channelId = "dentigo_comeback",
        channelNameRes = R.string.notif_channel_comeback_name,
        channelDescRes = R.string.notif_channel_comeback_desc,
        defaultTitleRes = R.string.notif_comeback_title,
        defaultBodyRes = R.string.notif_comeback_body,
        isUrgent = false
    ),
    ADMIN_PURCHASE(
        serverId = "admin_purchase",
        channelId = "dentigo_admin_purchase",
        channelNameRes = R.string.notif_channel_admin_purchase_name,
        channelDescRes = R.string.notif_channel_admin_purchase_desc,
        defaultTitleRes = R.string.notif_admin_purchase_title,
        defaultBodyRes = R.string.notif_admin_purchase_body,
        isUrgent = true
    ),
    /**
     * Fallback entry for unknown ids; unlike the others, it reuses the app name as its default
     * title.
     */
    GENERAL(
        serverId = "general",
        channelId = "dentigo_general",
        channelNameRes = R.string.notif_channel_general_name,
        channelDescRes = R.string.notif_channel_general_desc,
        defaultTitleRes = R.string.app_name,
        defaultBodyRes = R.string.notif_general_body,
        isUrgent = false
    );

    companion object {
        /**
         * Null, blank and unmatched ids all yield GENERAL, so the result is never null. For
         * example, "hearts_full" gives HEARTS_FULL, while "Hearts_Full" gives GENERAL because the
         * match is exact.
         */
        fun fromServerId(id: String?): NotificationType {
            if (id.isNullOrBlank()) return GENERAL
            return entries.find { it.serverId == id } ?: GENERAL
        }
    }
}
