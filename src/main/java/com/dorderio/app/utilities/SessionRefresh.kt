package com.dorderio.app.utilities

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import kotlinx.coroutines.launch

/**
 * Refreshes the signed-in session's token, then hands [onDone] whether the refresh failed. Without
 * a token there is nothing to refresh, which does not count as a failure.
 */
fun ComponentActivity.refreshSession(onDone: (failed: Boolean) -> Unit) {
    lifecycleScope.launch {
        val response = Dorderio.userRepository.refreshToken()
        onDone(response != null && !response.success)
    }
}

/** Runs [block] once the session is refreshed; when the refresh fails the connection error is shown instead. */
fun ComponentActivity.withValidSession(block: () -> Unit) = refreshSession { failed ->
    if (failed) showConnectionError() else block()
}
