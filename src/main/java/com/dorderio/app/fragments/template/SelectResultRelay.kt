/*
 * Forwards an ApiResult as is to a suspending completion and waits for it.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.network.ApiResult

private suspend fun <T> relaySelectResult(
    completion: suspend (ApiResult<T>) -> Unit,
    result: ApiResult<T>
) {
    completion(result)
}
