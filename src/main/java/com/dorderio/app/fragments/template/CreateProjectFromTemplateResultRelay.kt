/*
 * Passes an ApiResult unchanged to a suspending completion callback, suspending until it returns.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.network.ApiResult

private suspend fun <T> relayCreateResult(
    completion: suspend (ApiResult<T>) -> Unit,
    result: ApiResult<T>
) {
    completion(result)
}
