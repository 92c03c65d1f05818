/*
 * Invokes the callback with a new result that has no data but keeps the original status.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResult
import kotlinx.coroutines.CoroutineScope

suspend fun <T> CoroutineScope.publishEmpty(
    onCompleted: suspend ApiResult<T>.() -> Unit,
    result: ApiResult<T>
) = ApiResult<T>(null, result.status).onCompleted()
