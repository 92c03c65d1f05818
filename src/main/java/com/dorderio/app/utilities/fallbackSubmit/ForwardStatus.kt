/*
 * Builds a new ApiResult with null data and the incoming status, then passes it to the completion.
 */
@file:JvmName("FallbackSubmitForwardStatusKt")

package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

private suspend inline fun <T> forwardStatus(result: ApiResult<T>, crossinline completion: suspend (ApiResult<T>) -> Unit) =
    completion(ApiResult<T>(null, result.status))
