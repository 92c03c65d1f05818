package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.core.util.logThrowable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Reloads the signed-in user's details from the server in the background, so the credit balance
 * and the other usage counts shown on the purchase screens are current. Nothing happens when
 * signed out.
 */
fun refreshUsage() {
    if (!isSignedIn()) return
    Dorderio.appScope.launch {
        try {
            Dorderio.userRepository.fetchUserDetails()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logThrowable(5, t)
        }
    }
}
