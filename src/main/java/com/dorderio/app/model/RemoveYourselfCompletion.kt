/*
 * Forwards the whole result, body included, to the completion unchanged.
 */
package com.dorderio.app.model

import com.dorderio.app.network.ApiResponse

suspend inline fun removeYourselfCompletion(crossinline completion: suspend (ApiResponse<*>) -> Unit, result: ApiResponse<*>) {
    completion(result)
}
