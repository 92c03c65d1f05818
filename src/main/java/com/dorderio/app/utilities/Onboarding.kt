package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.AppConfig
import org.json.JSONObject

/**
 * Finishes the account setup on the server: the language and country picked at sign-up are sent
 * with [extras] (such as the onboarding pages seen); [successHandler] runs once they are saved.
 */
fun Context.startOnboarding(extras: JSONObject, successHandler: (JSONObject?) -> Boolean) {
    val prefs = userPreferences()
    showUsageDialog(
        "language_code" to prefs.getString(AppConfig.PREFS_KEY_PENDING_LANGUAGE_CODE, null)?.takeIf { it.isNotEmpty() },
        "country_code" to prefs.getString(AppConfig.PREFS_KEY_PENDING_COUNTRY_CODE, null)?.takeIf { it.isNotEmpty() },
        usagePage = extras,
        andDo = { successHandler(extras) }
    )
}
