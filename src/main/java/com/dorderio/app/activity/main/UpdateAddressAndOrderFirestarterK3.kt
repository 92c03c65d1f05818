package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import kotlinx.coroutines.CoroutineScope

// Passes on a result that keeps only the status of the original one
class UpdateAddressAndOrderFirestarterK3(
    private val completion: suspend (ApiResult<*>) -> Unit,
    private val result: ApiResult<*>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The payload is dropped as null, so the completion must rely only on the status.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = completion(ApiResult<Any>(null, result.status))
}
