package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import java.util.concurrent.TimeUnit

/** When [checkUsage] last asked for fresh usage. */
@Volatile
private var lastUsageCheck = 0L

/** Reloads the user's details (credits and usage counts) and waits for them. */
suspend fun loadUsage() = Dorderio.userRepository.fetchUserDetails()

/** A notification may have changed credits or usage, so they are loaded again. */
suspend fun refreshAfterNotification() {
    if (isSignedIn()) loadUsage()
}

/** Refreshes the usage in the background unless that was asked for within the last minute. */
fun checkUsage() {
    val now = System.currentTimeMillis()
    if (now - lastUsageCheck < TimeUnit.MINUTES.toMillis(1)) return
    lastUsageCheck = now
    refreshUsage()
}
