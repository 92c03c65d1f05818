package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a completion with a result already held, as a coroutine block.
 */
class ResultForwarder<T>(
    private val completion: suspend (ApiResult<T?>) -> Unit,
    private val result: ApiResult<T?>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        completion(result)
    }
}
