/*
 * Calls the completion with a new ApiResponse built from null and result's status.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

suspend fun notifyFailure(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>,
) {
    completion(ApiResponse(null, result.status))
}
