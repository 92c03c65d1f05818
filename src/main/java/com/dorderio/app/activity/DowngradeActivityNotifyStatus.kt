/*
 * Calls a completion callback with a response that drops the result and keeps only the original
 * status.
 */
package com.dorderio.app.activity

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

suspend fun notifyStatus(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>
) {
    completion(ApiResponse(
            result = null,
            status = result.status
    ))
}
