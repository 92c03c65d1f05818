package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun String.isCachedKey() = containsCachedKeyMatch()

/**
 * Substring match: a key counts if any user project screen key appears anywhere inside it.
 */
fun String.containsCachedKeyMatch() = Cache.userProjectScreens.any { contains(it) }

/**
 * Drops cached entries whose keys contain any of the user project screen keys, then refreshes the credit.
 */
fun CoroutineScope.clearPdfProjectsCacheAndRefreshCredit() {
    // Removes matching keys synchronously, before the credit fetch is launched.
    Cache.cachedItems.keys.removeAll(String::isCachedKey)

    // The fetch runs in this scope, so cancelling the scope cancels it.
    launch {
        Dorderio.repository.fetchCredit()
    }
}
