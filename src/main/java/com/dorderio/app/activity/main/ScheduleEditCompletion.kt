/*
 * Passes an edit response unchanged to the given suspending completion.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

suspend fun notifyEditResult(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>,
) {
    completion(result)
}
