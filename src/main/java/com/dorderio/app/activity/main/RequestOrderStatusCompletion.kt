/*
 * Forwards only the response status, with a null body, to a suspending completion.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse

private suspend inline fun requestOrderStatusCompletion(result: ApiResponse<*>, crossinline completion: suspend (ApiResponse<*>) -> Unit) {
    completion(ApiResponse(null, result.status))
}
