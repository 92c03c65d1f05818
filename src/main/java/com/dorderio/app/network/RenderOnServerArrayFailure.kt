/*
 * Calls the completion with a new result that keeps only the status and drops any data.
 */
package com.dorderio.app.network

import org.json.JSONArray

suspend inline fun renderOnServerArrayFailure(completion: suspend (ApiResult<JSONArray>) -> Unit, result: ApiResult<JSONArray>) =
    completion(ApiResult(status = result.status))
