/*
 * Calls the completion with a response that has a null payload and keeps only the status copied
 * from the given result.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResponse
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun CoroutineScope.signInWithAltErrorCompletion(
    completion: suspend (ApiResponse<JSONObject?>) -> Unit,
    result: ApiResponse<JSONObject?>
) {
    completion(ApiResponse(null, result.status))
}
