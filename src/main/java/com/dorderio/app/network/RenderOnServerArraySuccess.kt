/*
 * Passes the array result to the completion unchanged.
 */
package com.dorderio.app.network

import org.json.JSONArray

suspend inline fun renderOnServerArraySuccess(completion: suspend (ApiResult<JSONArray>) -> Unit, result: ApiResult<JSONArray>) =
    completion(result)
