/*
 * Runs both config loads as async jobs in the supplied scope and unlocks when at least one reports
 * success.
 */
package com.dorderio.app.utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads both configs in parallel and waits for both before unlocking
private suspend inline fun SubscriptionIab.loadConfigsAndUnlock(scope: CoroutineScope) {
    scope.async {
        loadAppConfig()
    }.let { appConfigSuccess ->
        scope.async {
            loadRemoteConfig()
        }.let { remoteConfigSuccess ->
            val appConfigLoaded = appConfigSuccess.await()
            val remoteConfigLoaded = remoteConfigSuccess.await()
            // If both loads fail, setUnlocked is not called and the unlock state is left as it
            // was.
            if (appConfigLoaded || remoteConfigLoaded)
                setUnlocked(true)
        }
    }
}
