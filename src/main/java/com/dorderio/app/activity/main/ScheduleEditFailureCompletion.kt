/*
 * Reports a failed edit as a response with no result that keeps only the original status.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

suspend fun notifyEditFailure(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>,
) {
    completion(ApiResponse(result = null, status = result.status))
}
