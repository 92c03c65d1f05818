/*
 * Holds a single process-wide map of string keys to integer counts.
 */
package com.dorderio.app.utilities

import java.util.concurrent.ConcurrentHashMap

object CounterRegistry {
    /**
     * ConcurrentHashMap allows concurrent updates but rejects null keys and values.
     */
    val counts: MutableMap<String, Int> = ConcurrentHashMap()
}
