/*
 * Forwards only a result's status to a completion, replacing its data with null so the result type
 * can change.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResult

private suspend inline fun <T> forwardStatus(noinline completion: suspend (ApiResult<T>) -> Unit, result: ApiResult<*>) {
    completion(ApiResult(null, result.status))
}
