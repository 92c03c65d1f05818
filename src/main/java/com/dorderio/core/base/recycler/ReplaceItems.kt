/*
 * Swaps every item for the new collection under the lock, notifies outside it, then applies any
 * pending scroll.
 */
package com.dorderio.core.base.recycler

import com.dorderio.core.base.dpToPixelsInt
import kotlinx.coroutines.sync.withLock

internal suspend fun <T> Recycler<T>.replaceItems(newItems: Collection<T>) {
    loadMutex.withLock {
        setRefreshing(false)
        items.clear()
        items.addAll(newItems)
    }

    notifyDataSetChanged()

    clearRefreshIfActive()

    // -1 means no pending scroll; it is reset after scrolling so it runs once.
    if (scrollPosition > -1 && !isFragmentInactive) {
        scrollToPosition(scrollPosition, 16.dpToPixelsInt)
        scrollPosition = -1
    }
}
