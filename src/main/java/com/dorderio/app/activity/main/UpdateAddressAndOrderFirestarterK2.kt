package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResult
import kotlinx.coroutines.CoroutineScope

// Passes the result on to the completion callback unchanged
class UpdateAddressAndOrderFirestarterK2(
    private val completion: suspend (ApiResult<*>) -> Unit,
    private val result: ApiResult<*>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored; the completion runs in whatever coroutine calls this.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = completion(result)
}
