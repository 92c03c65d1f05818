package com.dorderio.app.utilities

import androidx.annotation.ColorInt
import com.dorderio.app.AppConfig

/** The user's recent colours, newest first, as [addToRecentColors] stores them. */
val recentColors: List<Int>
    get() = userPreferences().getString(AppConfig.USER_PREFS_KEY_RECENT_COLORS, null)
        ?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()

/** Drops [color] from the user's recent colours. */
fun removeFromRecent(@ColorInt color: Int) {
    userPreferences().edit()
        .putString(AppConfig.USER_PREFS_KEY_RECENT_COLORS, recentColors.filter { it != color }.joinToString(","))
        .apply()
}
