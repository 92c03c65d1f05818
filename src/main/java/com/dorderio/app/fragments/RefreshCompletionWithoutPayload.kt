/*
 * Calls the completion with a response that keeps the original status but carries a null payload.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

suspend fun refreshCompletionWithoutPayload(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>
) = completion(ApiResponse(null, result.status))
