package com.dorderio.core.base.recycler

import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun <T> Recycler<T>.applyPlaceholders(placeholders: List<T>?) {
    // Returns early when no placeholders are passed and pendingItems is null, leaving items untouched.
    val asyncPlaceholders = placeholders ?: withContext(ioDispatcher) { pendingItems } ?: return

    var notify = false

    loadMutex.withLock {
        // Placeholders overwrite existing items only when the list is empty, or when placeholders
        // were passed and hasMore2 holds.
        if (isEmpty() || (placeholders != null && hasMore2)) {
            notify = true
            items.clear()
            items.addAll(asyncPlaceholders)
        }
    }

    if (notify)
        notifyDataSetChanged()
}
