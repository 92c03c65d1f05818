/*
 * Builds a coroutine block that gives the callback a new response holding only the original status
 * and a null result.
 */
package com.dorderio.app.network

import kotlinx.coroutines.CoroutineScope

internal fun <T> deliverResultWithoutPayload(
    completion: suspend (ApiResponse<T>) -> Unit,
    result: ApiResponse<T>
): suspend CoroutineScope.() -> Unit = {
    val r = ApiResponse<T>(null, result.status)

    completion(r)
}
