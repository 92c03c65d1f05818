package com.dorderio.app.network

import com.dorderio.app.AppConfig
import org.json.JSONObject

interface ConfigRepository {

    suspend fun fetchRemote(ignore403: Boolean): Pair<JSONObject, Int>?

    /** The config with the HTTP status of its fetch; a fresh enough local copy counts as 200. */
    suspend fun fetchConfig(ignore403: Boolean = false): Pair<JSONObject?, Int>

    suspend fun isOldConfig(): Boolean

    suspend fun isAiQueryBlacklisted(query: String, type: String): Boolean

    suspend fun hasFreshConfig(): Boolean

    suspend fun withConfig(
        ignore403: Boolean = false,
        maxConfigAge: Long = AppConfig.thirtyMinutesMillis
    ): Boolean?

    suspend fun fetchLocal(): JSONObject?

    suspend fun matchesFilter(query: String, type: String): Boolean

    /** Loads the config again; true when one could be had. */
    suspend fun refreshRemoteConfig(): Boolean = fetchConfig().first != null

    /**
     * Reads the cached config before refreshing, so callers get the previous local copy, not the
     * newly fetched one.
     */
    suspend fun fetchLocalAndRemote(): JSONObject? {
        val local = fetchLocal()
        withConfig()
        return local
    }
}
