package com.dorderio.app.activity.main

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Factory for thread-safe sets backed by a [ConcurrentHashMap].
 */
object ConcurrentSets {
    /**
     * A new empty set that may be read and written from several threads at once. [description]
     * names the set for readers of the call site and does not change the set.
     */
    @Suppress("UNUSED_PARAMETER")
    fun <T> newConcurrentSet(description: String): MutableSet<T> =
        Collections.newSetFromMap(ConcurrentHashMap<T, Boolean>())
}
