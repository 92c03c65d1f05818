/*
 * Forwards a result to the completion with its body dropped and only its status kept.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse

suspend fun dropEmptyResultLambda(completion: suspend (ApiResponse<Any?>) -> Unit, result: ApiResponse<Any?>) {
        completion(ApiResponse(null, result.status))
    }
