/*
 * Holds a result and hands it unchanged to a suspend completion when invoked.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResult

class ResultForwarder<T>(
    private val completion: suspend (ApiResult<T>?) -> Unit,
    private val result: ApiResult<T>
) {
    suspend operator fun invoke() {
        completion(result)
    }
}
