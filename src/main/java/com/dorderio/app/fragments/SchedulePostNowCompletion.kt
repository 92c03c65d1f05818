/*
 * Invokes the completion callback with the given result, unchanged, as its receiver.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResult
import kotlinx.coroutines.CoroutineScope

suspend fun <T> CoroutineScope.publishCompletion(
    onCompleted: suspend ApiResult<T>.() -> Unit,
    result: ApiResult<T>
) = result.onCompleted()
