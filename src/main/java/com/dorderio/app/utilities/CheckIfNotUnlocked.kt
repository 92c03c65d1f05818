/*
 * Decides whether to run the given action, or to cancel it when a forced refresh finds an active
 * subscription with no cancelled or on-hold SKUs and no retaining subscriber lacking a retained
 * record. When not unlocked and offline, it finishes the purchase instead of acting.
 */
package com.dorderio.app.utilities

import com.dorderio.app.activity.main.ConcatLogger

internal suspend fun SubscriptionIab.checkIfNotUnlocked(forceRefresh: Boolean, action: () -> Unit) {
    if (forceRefresh)
        setFlavor(usageFlavor)

    // Short-circuits, so isSubscriptionActive is called only on a forced refresh; otherwise
    // unlocked is false.
    val unlocked = forceRefresh && isSubscriptionActive()

    if (unlocked && cancelledSkus.isNotEmpty()) {
        ConcatLogger.log(logTag, " check subscription cancelled, executing action")
        action()
    } else if (unlocked && accountHoldSkus.isNotEmpty()) {
        ConcatLogger.log(logTag, " check account hold, executing action")
        action()
    } else if (unlocked && (isRetainingSubscriber && retainedSubscriberOrNull == null)) {
        ConcatLogger.log(logTag, " check retaining subscriber, executing action")
        action()
    } else if (unlocked) {
        ConcatLogger.log(logTag, " check already unlocked, cancelling action")
        activity.setProgressVisible()
        resetUnlockState(true)
    } else {
        if (activity.isOffline()) {
            ConcatLogger.log(logTag, " check no connection, cancelling action")
            finishPurchase()
        } else {
            ConcatLogger.log(logTag, " check locked, executing action")
            action()
        }
    }
}
