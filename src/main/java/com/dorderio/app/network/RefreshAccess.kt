package com.dorderio.app.network

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.core.util.verbose

/**
 * Signs in again with the stored credentials after [endpoint] was refused for [activity].
 * The pair holds when the session was last renewed and whether it was renewed now; null when the activity is gone.
 */
suspend fun refreshAccess(activity: Activity, endpoint: String): Pair<Long, Boolean>? {
    if (activity.isFinishing) return null
    verbose("Access refused for $endpoint, signing in again")
    val renewed = Dorderio.repository.api.silentSignIn(System.currentTimeMillis())
    return lastRefreshTime() to renewed
}
