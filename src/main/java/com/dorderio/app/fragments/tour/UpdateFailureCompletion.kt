/*
 * Calls the completion with a null-data result that keeps only the original status.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.network.ApiResult

suspend fun updateFailureCompletion(completion: suspend (ApiResult<*>) -> Unit, result: ApiResult<*>) =
    completion(ApiResult<Any?>(null, result.status))
