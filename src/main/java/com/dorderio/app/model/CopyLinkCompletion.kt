/*
 * Passes an ApiResult to a suspending callback, either unchanged or rebuilt from its status alone
 * with null data.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResult

suspend fun <T> passResult(completion: suspend (ApiResult<T>) -> Unit, result: ApiResult<T>) {
    completion(result)
}

suspend fun <T> passResultWithoutBody(completion: suspend (ApiResult<T>) -> Unit, result: ApiResult<T>) {
    completion(ApiResult(null, result.status))
}
