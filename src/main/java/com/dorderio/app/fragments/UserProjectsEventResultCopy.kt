/*
 * Passes the completion a fresh result with a null payload, keeping only the original status.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.network.ApiResult

suspend fun userProjectsEventResultCopy(completion: suspend (ApiResult<ProjectFolder>) -> Unit, result: ApiResult<ProjectFolder>) {
    completion(ApiResult(null, result.status))
}
