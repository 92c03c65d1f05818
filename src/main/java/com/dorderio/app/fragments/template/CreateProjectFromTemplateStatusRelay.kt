/*
 * Gives a suspending completion a new ApiResult built from only the incoming result's status.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.network.ApiResult

private suspend fun <T> relayCreateStatus(
    completion: suspend (ApiResult<T>) -> Unit,
    result: ApiResult<T>
) {
    completion(ApiResult(status = result.status))
}
