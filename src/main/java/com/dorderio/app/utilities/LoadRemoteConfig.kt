package com.dorderio.app.utilities

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.dorderio.core.util.logThrowable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

internal suspend inline fun SubscriptionIab.loadRemoteConfig(): Boolean {
    delayForConfig()
    // True only when the last remote config fetch succeeded
    return Firebase.remoteConfig.info.lastFetchStatus == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS
}

/** Waits until the remote config has been fetched and activated, or its fetch has failed. */
suspend fun delayForConfig() {
    try {
        Firebase.remoteConfig.fetchAndActivate().await()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        logThrowable(5, t)
    }
}
