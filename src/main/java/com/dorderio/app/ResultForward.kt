package com.dorderio.app

import com.dorderio.app.network.ApiResult

/**
 * Passes the stored result to the completion callback unchanged.
 */
class ResultForward(
    private val completion: suspend (ApiResult<okhttp3.t_2>) -> Unit,
    private val result: ApiResult<okhttp3.t_2>
) {
    suspend fun run() {
        completion(result)
    }
}
