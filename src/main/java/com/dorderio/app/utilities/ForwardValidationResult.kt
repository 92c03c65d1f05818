/*
 * Passes the result unchanged to the completion callback and returns its value.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResult

internal suspend fun <T> forwardValidationResult(
    completion: suspend (ApiResult<T>) -> Unit,
    result: ApiResult<T>
) = completion(result)
