/*
 * Hands the result unchanged to the completion and suspends until it returns.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.network.ApiResult

suspend fun updateCompletion(completion: suspend (ApiResult<*>) -> Unit, result: ApiResult<*>) {
    completion(result)
}
