package com.dorderio.core.base

import android.content.SharedPreferences

/**
 * Static entry points for callers that name this class, as Java names the preference helpers.
 */
object PreferencesKt {

    @JvmStatic
    fun defaultPrefs(): SharedPreferences = getDefault()

    @JvmStatic
    fun getString(preferences: SharedPreferences, key: String): String = preferences.getString(key, "") ?: ""
}
