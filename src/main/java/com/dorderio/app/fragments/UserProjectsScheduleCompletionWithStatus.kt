package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

/**
 * The body is dropped, so the completion must accept a null payload.
 */
suspend fun userProjectsScheduleCompletionWithStatus(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>
) {
    // Hands over an empty response that only keeps the status
    completion(ApiResponse(null, result.status))
}
