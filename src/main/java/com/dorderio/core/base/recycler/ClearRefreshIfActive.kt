/*
 * Reports this recycler to the app-wide recycler cache; does nothing when no cache is set.
 */
package com.dorderio.core.base.recycler

import com.dorderio.core.base.AppHooks

internal suspend fun <T> Recycler<T>.clearRefreshIfActive() {
    AppHooks.recyclerCache?.onRecyclerAttached(this)
}
