package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/**
 * App settings read by the library and format screens; the environment and endpoint settings live
 * in com.dorderio.app.AppConfig.
 */
object AppConfig {

    fun appName(): String = AppInfo.appName

    /** Longest video the library accepts; zero or less means no limit. */
    fun maxVideoDurationMillis(): Long = Limits.maxVideoDurationMs

    /**
     * Template collections a micro app shows as templates rather than as a grid, from the
     * "templates" section of the remote config; null when the config sets no such list.
     */
    fun templatesCampaignKeys(): Set<String>? =
        Dorderio.pushData?.optJSONObject("templates")?.optJSONArray("campaign_keys")?.let { keys ->
            (0 until keys.length()).mapNotNullTo(LinkedHashSet()) { keys.optString(it).takeIf { key -> key.isNotEmpty() } }
        }
}
