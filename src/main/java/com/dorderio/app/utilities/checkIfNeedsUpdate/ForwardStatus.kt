/*
 * Calls the completion with a new ApiResult that keeps the original status but drops the data to
 * null.
 */
@file:JvmName("CheckIfNeedsUpdateForwardStatusKt")

package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

private suspend inline fun <T> forwardStatus(result: ApiResult<T>, crossinline completion: suspend (ApiResult<T>) -> Unit) =
    completion(ApiResult<T>(null, result.status))
