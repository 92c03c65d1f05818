/*
 * Passes the result straight to the completion, in the caller's coroutine context.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

suspend fun userProjectsScheduleCompletion(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>
) {
    completion(result)
}
