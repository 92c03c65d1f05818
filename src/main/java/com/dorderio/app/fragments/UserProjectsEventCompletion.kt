/*
 * Forwards a folder result unchanged to the given suspending completion callback, without
 * switching context.
 */
package com.dorderio.app.fragments

import com.dorderio.app.network.ApiResult
import com.dorderio.app.model.ProjectFolder

suspend fun userProjectsEventCompletion(completion: suspend (ApiResult<ProjectFolder>) -> Unit, result: ApiResult<ProjectFolder>) {
    completion(result)
}
