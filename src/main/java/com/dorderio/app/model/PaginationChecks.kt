package com.dorderio.app.model

import com.dorderio.core.base.recycler.Recycler

/**
 * Whether the next page should load now: [hasMore] says another page exists, and either [force] is
 * set or the last visible row is within [threshold] items of the end of the list.
 */
fun Recycler<*>.canLoadMorePages(force: Boolean, threshold: Int, hasMore: () -> Boolean): Boolean =
    (force || getItemPosition(lastVisiblePosition) >= items.size - threshold) && hasMore()
