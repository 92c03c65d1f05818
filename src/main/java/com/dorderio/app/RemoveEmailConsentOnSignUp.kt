/*
 * Sends the email consent flag and reports a failed call through error, with its status and error
 * data; a success does nothing further.
 */
package com.dorderio.app

import com.dorderio.app.network.model.ApiResult
import com.dorderio.core.util.error

internal suspend fun removeEmailConsentOnSignUp(emailConsent: Boolean) {
    Dorderio.userRepository.setEmailConsent(emailConsent).let { result ->
        if (result is ApiResult.Failure)
            error(Exception("Failed to remove email consent on sign up, status ${result.status}", result.errorData))
    }
}
