/*
 * Wraps a completion callback and its result in a coroutine block that invokes the callback with
 * that result.
 */
package com.dorderio.app.network

import kotlinx.coroutines.CoroutineScope

internal fun <T> deliverResult(
    completion: suspend (ApiResponse<T>) -> Unit,
    result: ApiResponse<T>
): suspend CoroutineScope.() -> Unit = {
    completion(result)
}
