/*
 * Drops any payload from the result and calls the completion with a null body and the result's
 * original status.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResponse
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun CoroutineScope.signInWithErrorCompletion(
    completion: suspend (ApiResponse<JSONObject?>) -> Unit,
    result: ApiResponse<JSONObject?>
) {
    completion(ApiResponse(null, result.status))
}
