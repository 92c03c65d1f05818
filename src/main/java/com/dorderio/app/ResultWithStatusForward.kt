/*
 * Calls the callback with a new ApiResult built from null and the given result's status, dropping
 * the URL.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResult

class ResultWithStatusForward(
    private val completion: suspend (ApiResult<okhttp3.HttpUrl>) -> Unit,
    private val result: ApiResult<okhttp3.HttpUrl>
) {
    suspend fun run() {
        completion(ApiResult(null, result.status))
    }
}
