/*
 * Passes only the status of an earlier ApiResult to a completion callback, with a null payload,
 * whenever it is invoked with a scope.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import kotlinx.coroutines.CoroutineScope

class StatusOnlyForwarder<T>(
    private val completion: suspend (ApiResult<T?>) -> Unit,
    private val result: ApiResult<*>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        completion(ApiResult(null, result.status))
    }
}
