/*
 * Applies a pull-to-refresh state to a Recycler. When swipe is enabled, it can restore previous
 * items into an empty list while refreshing, or clear items when refreshing ends with more pages
 * pending. Under refreshMutex it then updates the refresh layout's spinner, posts the needed
 * adapter notification, and sets the empty view's visibility.
 */
package com.dorderio.core.base.recycler

import android.view.View
import com.dorderio.core.base.resetAnimatingAfter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

object RecyclerRefreshing {
    private fun applyRefreshingState(refreshing: Boolean, recycler: Recycler<*>) {
        // Changed data or a shown header triggers a full refresh, and otherwise one row is
        // inserted right after the headers.
        if (refreshing || recycler.isHeaderShown)
            recycler.notifyDataSetChanged()
        else
            recycler.notifyItemInserted(recycler.headerCount)
    }

    suspend fun <T> Recycler<T>.applyRefreshing(refreshing: Boolean) {
        val alterData =  if (isSwipeEnabled) {
            if (refreshing && isEmpty()) {
                val itemsCopy = previousItems

                // Put the previous items back while the empty list is refreshing
                val restored = if (itemsCopy != null) {
                    // Emptiness is checked again under loadMutex, because a load may have filled
                    // the list since the first check, and restored items must not overwrite it.
                    loadMutex.withLock {
                        val empty = isEmpty()
                        if (empty) {
                            items.clear()
                            items.addAll(itemsCopy)
                        }
                        empty
                    }
                } else {
                    false
                }

                // The notification is launched whether or not items were restored, and it receives
                // the copy, which may be null.
                coroutineScope.launch {
                    notifyDataSetChangedWithItems(itemsCopy)
                }

                restored
            } else if (!refreshing && hasMore) {
                // When a refresh ends while more pages remain, the list is cleared so loading
                // starts over, and alterData becomes true.
                loadMutex.withLock {
                    if (hasMore)
                        items.clear()
                }

                true
            } else {
                false
            }
        } else {
            false
        }

        refreshMutex.withLock {
            val notifyDataSetChanged = !alterData && isHeaderShown

            refreshLayout?.also {
                it.isRefreshing = refreshing

                if (refreshing)
                    resetAnimatingAfter()
            }

            // In effect, a notification is posted when data was altered or when refreshing starts
            // on an empty list. It is posted to the view queue so it runs on the UI thread, and it
            // is skipped once the recycler is destroyed.
            if (alterData || notifyDataSetChanged != isHeaderShown || refreshing && isEmpty()) {
                if (!isDestroyed) {
                    recyclerView.post {
                        applyRefreshingState(alterData, this@applyRefreshing)
                    }
                }
            }

            // The empty view shows only when not refreshing, the empty state is enabled, and the
            // list is empty.
            emptyView?.visibility =
                if (refreshing || !isEmptyStateVisible || !isEmpty()) View.GONE
                else View.VISIBLE
        }
    }
}
