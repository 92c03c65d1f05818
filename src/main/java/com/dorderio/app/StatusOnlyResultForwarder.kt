/*
 * Passes the completion only the stored status, with a null body, when invoked.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResult

class StatusOnlyResultForwarder<T>(
    private val completion: suspend (ApiResult<T>?) -> Unit,
    private val result: ApiResult<T>
) {
    suspend operator fun invoke() {
        completion(ApiResult<T>(null, result.status))
    }
}
