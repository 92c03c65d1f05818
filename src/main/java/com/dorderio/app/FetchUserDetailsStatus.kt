/*
 * Records the status of a failed user-details fetch into the shared holder; a success, or a
 * failure without an error result, leaves it untouched.
 */
package com.dorderio.app

import com.dorderio.app.network.model.UserDetailsResponse
import kotlin.jvm.internal.Ref

internal suspend fun fetchUserDetailsStatus(companyId: Long, errorStatus: Ref.ObjectRef<Int?>) {
    val response = Dorderio.userRepository.fetchUserDetails(companyId)
    if (response is UserDetailsResponse.Fail) {
        val result = response.errorResult
        if (result != null) errorStatus.element = result.status
    }
}
