/*
 * Two adapters pass an API result to a completion: one forwards it unchanged, the other forwards
 * only its status with a null result.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.network.ApiResult

suspend fun forwardResult(completion: suspend (ApiResult<ProjectFolder>) -> Unit, apiResult: ApiResult<ProjectFolder>) {
    completion(apiResult)
}

// Passes on only the status, without the result
suspend fun forwardWithStatusOnly(completion: suspend (ApiResult<ProjectFolder>) -> Unit, apiResult: ApiResult<ProjectFolder>) {
    completion(ApiResult(null, apiResult.status))
}
