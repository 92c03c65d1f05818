/*
 * Spreads the suspending blocks into asyncAll and returns its list of nullable throwables.
 */
package com.dorderio.core.util

import com.dorderio.multiplatform.data.core.util.asyncAll

suspend fun awaitAll(vararg blocks: suspend () -> Any?): List<Throwable?> =
    asyncAll(*blocks)
