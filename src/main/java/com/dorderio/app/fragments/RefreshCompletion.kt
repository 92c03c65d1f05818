/*
 * Forwards the response to the given suspending completion without changing it.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

suspend fun refreshCompletion(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>
) = completion(result)
