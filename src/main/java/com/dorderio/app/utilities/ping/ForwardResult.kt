/*
 * Forwards an ApiResult unchanged to a suspending completion; the JvmName avoids a facade class
 * name clash.
 */
@file:JvmName("PingForwardResultKt")

package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

private suspend inline fun <T> forwardResult(result: ApiResult<T>, crossinline completion: suspend (ApiResult<T>) -> Unit) =
    completion(result)
