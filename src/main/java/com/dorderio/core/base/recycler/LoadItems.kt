/*
 * Shows previous items as placeholders in an empty list, then loads the next batch on the IO
 * dispatcher and passes it to setItems.
 */
package com.dorderio.core.base.recycler

import androidx.core.view.isVisible
import com.dorderio.core.util.ioDispatcher
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun <T> Recycler<T>.loadItems() {
    if (items.isEmpty())
        previousItems?.let { placeholders ->
            val notify = loadMutex.withLock {
                (items.isEmpty()).also { empty ->
                    if (empty) {
                        items.clear()
                        items.addAll(placeholders)
                    }
                }
            }

            if (notify)
                notifyDataSetChanged()
        }

    emptyView?.isVisible = false
    setRefreshing()

    setItems(
        withContext(ioDispatcher) {
            loadMore()
        }
    )

    clearRefreshIfActive()
    onRefreshCompleted()
}
