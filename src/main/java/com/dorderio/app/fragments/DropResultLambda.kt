/*
 * Passes a result unchanged to the completion and suspends until the completion returns.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse

suspend fun dropResultLambda(completion: suspend (ApiResponse<Any?>) -> Unit, result: ApiResponse<Any?>) {
        completion(result)
    }
