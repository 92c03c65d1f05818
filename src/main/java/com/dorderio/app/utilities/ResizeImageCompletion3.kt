/*
 * Calls the completion with a new ApiResult that has null data and only the original status.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

internal suspend fun <T> resizeImageCompletion3(
    completion: suspend (ApiResult<T>) -> Unit,
    result: ApiResult<T>
) = completion(ApiResult(null, result.status))
