package com.dorderio.app.utilities

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig

internal suspend inline fun SubscriptionIab.loadRemoteConfig(): Boolean {
    delayForConfig()
    // True only when the last remote config fetch succeeded
    return Firebase.remoteConfig.info.lastFetchStatus == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS
}
