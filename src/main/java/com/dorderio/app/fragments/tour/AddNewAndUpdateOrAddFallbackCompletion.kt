/*
 * Calls the completion with a new response that has no body and only the reply's status.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

private suspend fun addNewAndUpdateOrAddFallbackCompletion(
  reply: ApiResponse<JSONObject>,
  completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
  completion(ApiResponse(null, reply.status))
}
