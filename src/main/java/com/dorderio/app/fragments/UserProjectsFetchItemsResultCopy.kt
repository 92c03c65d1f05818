/*
 * Passes the completion an empty JSONArray result that keeps only the status of the given result.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResult
import org.json.JSONArray

suspend fun userProjectsFetchItemsResultCopy(completion: suspend (ApiResult<*>) -> Unit, result: ApiResult<*>) {
    completion(ApiResult<JSONArray>(null, result.status))
}
