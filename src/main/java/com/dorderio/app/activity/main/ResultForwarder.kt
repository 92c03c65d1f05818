/*
 * Holds a result and passes it unchanged to the completion callback when invoked.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult

class ResultForwarder(
    private val completion: suspend (ApiResult<*>) -> Unit,
    private val result: ApiResult<*>
) {
    suspend operator fun invoke() = completion(result)
}
