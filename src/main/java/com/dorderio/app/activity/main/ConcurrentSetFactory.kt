package com.dorderio.app.activity.main

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands out String sets that can be changed from several threads at once.
 */
object ConcurrentSetFactory {
    /**
     * Creates a thread-safe set backed by a [ConcurrentHashMap].
     *
     * @param message describes the expression reported if the created set is null
     */
    @JvmStatic
    fun newConcurrentSet(message: String): MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
            ?: throw NullPointerException("$message must not be null")
}
