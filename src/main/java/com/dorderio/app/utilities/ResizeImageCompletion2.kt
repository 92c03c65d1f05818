/*
 * Passes the given result unchanged to the suspending completion callback.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

internal suspend fun <T> resizeImageCompletion2(
    completion: suspend (ApiResult<T>) -> Unit,
    result: ApiResult<T>
) = completion(result)
