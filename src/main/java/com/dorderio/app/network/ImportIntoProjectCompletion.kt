/*
 * A suspending helper that passes the result straight to the given completion.
 */
package com.dorderio.app.network

import org.json.JSONObject

suspend fun importIntoProjectCompletion(
    completion: suspend (ApiResponse<JSONObject>) -> Unit,
    result: ApiResponse<JSONObject>
) = completion(result)
