package com.dorderio.app.utilities

import android.content.SharedPreferences
import com.dorderio.core.base.getPreferences

/**
 * The app's default preferences: device-wide settings and the remote config values that
 * ConfigRepositoryImpl copies there. Account data lives in [userPreferences].
 */
fun defaultPrefs(): SharedPreferences = getPreferences()

val defaultPreferences: SharedPreferences get() = defaultPrefs()

/** The signed-in account's preferences, as default argument of the download and share jobs. */
val defaultUserPrefs: SharedPreferences get() = userPreferences()

fun getUserPrefs(): SharedPreferences = userPreferences()

/** Usage records (shares after download, audio picks) are kept with the account. */
fun getUsagePreferences(): SharedPreferences = usagePrefs()
