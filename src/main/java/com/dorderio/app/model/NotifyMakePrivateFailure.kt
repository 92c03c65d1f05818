/*
 * Passes the completion an ApiResult with no value, keeping only the incoming status.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResult

internal suspend fun notifyMakePrivateFailure(completion: suspend (ApiResult<*>) -> Unit, result: ApiResult<*>) {
    completion(ApiResult(null, result.status))
}
