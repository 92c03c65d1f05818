/*
 * Passes the reply unchanged to the suspending completion and returns once that completion
 * finishes.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

private suspend fun addNewAndUpdateOrAddCompletion(
  reply: ApiResponse<JSONObject>,
  completion: suspend (ApiResponse<JSONObject>) -> Unit
) {
  completion(reply)
}
