package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/**
 * Limits of what users may add, from the "video" section of the remote config.
 */
object Limits {

    /**
     * Longest video the library accepts, in milliseconds; zero or less means no limit.
     */
    val maxVideoDurationMs: Long
        get() = (Dorderio.pushData?.optJSONObject("video")?.optLong("max_duration_seconds", 0L) ?: 0L) * 1000L
}
