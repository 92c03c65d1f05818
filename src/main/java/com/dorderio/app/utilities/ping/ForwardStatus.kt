/*
 * Passes the completion a new ApiResult that carries only the status, with its data left null.
 */
@file:JvmName("PingForwardStatusKt")

package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

private suspend inline fun <T> forwardStatus(result: ApiResult<T>, crossinline completion: suspend (ApiResult<T>) -> Unit) =
    completion(ApiResult<T>(null, result.status))
