/*
 * Forwards the given result to the completion callback unchanged and suspends until it returns.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResult

internal suspend fun notifyMakePrivateResult(completion: suspend (ApiResult<*>) -> Unit, result: ApiResult<*>) {
    completion(result)
}
