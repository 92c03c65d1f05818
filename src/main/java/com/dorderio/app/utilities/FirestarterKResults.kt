/*
 * Pass an ApiResult to a suspending callback, either whole or stripped to its status with null
 * data.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

suspend fun sendResult(
    completion: suspend (ApiResult<*>) -> Unit,
    result: ApiResult<*>
) = completion(result)

suspend fun sendResultStatus(
    completion: suspend (ApiResult<*>) -> Unit,
    result: ApiResult<*>
) = completion(ApiResult(null, result.status))
