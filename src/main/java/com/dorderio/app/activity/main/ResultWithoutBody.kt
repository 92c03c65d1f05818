package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult

// Passes on only the status of the result, without its body.
class ResultWithoutBody(
    private val completion: suspend (ApiResult<*>) -> Unit,
    private val result: ApiResult<*>
) {
    /**
     * The body is always null here, so callers can rely only on the status.
     */
    suspend operator fun invoke() = completion(ApiResult<Unit>(null, result.status))
}
