/*
 * Completes with a body-less response that keeps only the given result's status.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse

suspend fun viewHolderEmptyResultLambda(completion: suspend (ApiResponse<Any?>) -> Unit, result: ApiResponse<Any?>) {
        completion(ApiResponse(null, result.status))
    }
