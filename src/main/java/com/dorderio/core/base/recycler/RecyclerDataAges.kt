package com.dorderio.core.base.recycler

import com.dorderio.core.base.AppHooks
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's [AppHooks.RecyclerCache]: when the data each list keeps under its data key was last loaded, for as long as
 * the process (and the data it loaded) lives. A key with no recorded age counts as never loaded.
 */
class RecyclerDataAges : AppHooks.RecyclerCache {
    private val ages = ConcurrentHashMap<String, Long>()

    override fun getCacheAge(dataKey: String): Long = ages[dataKey] ?: 0L

    override fun setCacheAge(dataKey: String, age: Long) {
        ages[dataKey] = age
    }

    /** Forgets every load time, as when the data they date is dropped. */
    fun clear() = ages.clear()
}
