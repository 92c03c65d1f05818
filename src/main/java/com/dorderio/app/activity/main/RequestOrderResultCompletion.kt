/*
 * Passes the order API response unchanged to a suspending completion callback.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse

private suspend inline fun requestOrderResultCompletion(result: ApiResponse<*>, crossinline completion: suspend (ApiResponse<*>) -> Unit) {
    completion(result)
}
