/*
 * Helpers that forward a response to a completion, either unchanged or with its body dropped and
 * only the status kept.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

private suspend fun passResult(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>
) = completion(result)

private suspend fun passStatusOnly(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>
) = completion(ApiResponse(null, result.status))
