/*
 * Calls the completion with a new response that keeps only the status and has a null body.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResponse

suspend inline fun removeYourselfCompletionWithStatus(noinline completion: suspend (ApiResponse<*>) -> Unit, result: ApiResponse<*>) {
    completion(ApiResponse(null, result.status))
}
