/*
 * Holds a result and a suspending callback, and run delivers that exact result to the callback.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResult

class ResultForward(
    private val completion: suspend (ApiResult<okhttp3.HttpUrl>) -> Unit,
    private val result: ApiResult<okhttp3.HttpUrl>
) {
    suspend fun run() {
        completion(result)
    }
}
