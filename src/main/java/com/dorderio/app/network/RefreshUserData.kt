package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.core.util.warn

/**
 * Fetches the user's details and roles again, so that a change made on the server (a plan bought
 * or revoked) is seen; a failure is logged with the [reason] the refresh was made for.
 */
suspend fun Context.refreshUserData(reason: String): UserDetailsResponse {
    val response = Dorderio.userRepository.updateUserRoles()
    if (response is UserDetailsResponse.Fail)
        warn("Could not refresh user data ($reason): ${response.errorResult?.status} - ${response.errorResult?.result}")
    return response
}
