/*
 * Passes the sign-in response unchanged to the given completion, calling it directly without
 * switching dispatcher.
 */
package com.dorderio.app

import com.dorderio.app.network.ApiResponse
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

suspend fun CoroutineScope.signInWithAltCompletion(
    completion: suspend (ApiResponse<JSONObject?>) -> Unit,
    result: ApiResponse<JSONObject?>
) {
    completion(result)
}
