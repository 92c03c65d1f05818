/*
 * Hands the result, unchanged, to the suspending completion callback and awaits it.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

suspend fun notifyCompletion(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>,
) {
    completion(result)
}
