package com.dorderio.app

import com.dorderio.app.network.ApiResult

class ResultWithStatusForward(
    private val completion: suspend (ApiResult<okhttp3.t_2>) -> Unit,
    private val result: ApiResult<okhttp3.t_2>
) {
    /**
     * Keeps only the status; the body is dropped and replaced with null.
     */
    suspend fun run() {
        completion(ApiResult(null, result.status))
    }
}
