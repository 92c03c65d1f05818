/*
 * A user-details request ends either in success, with the API result and an optional map of string
 * collections, or in failure, with a possibly null error result.
 */
package com.dorderio.app.network.model

import androidx.annotation.Keep
import com.dorderio.app.network.ApiResponse

sealed interface UserDetailsResponse {
    data class Success(
        val result: ApiResponse<Any>,
        val data: Map<String, Collection<String>>?
    ) : UserDetailsResponse

    @Keep
    data class Fail(val errorResult: ApiResponse<*>?) : UserDetailsResponse
}
