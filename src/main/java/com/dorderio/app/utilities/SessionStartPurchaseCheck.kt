/*
 * Starts the purchase restore flow when a session begins. It connects a new BillingHelper, opens
 * subscription management to get a token, queries purchases, and passes them with that token to
 * the SessionListener. The activity is held weakly across the billing callbacks. The helper is
 * released when the connection or the query fails, when the activity is gone once connected, or
 * when the user is neither signed in nor a guest.
 */
package com.dorderio.app.utilities

import android.app.Activity

import com.dorderio.core.util.info

import java.lang.ref.WeakReference

internal class SessionStartPurchaseCheck(private val firstActivity: Activity, private val listener: SessionListener) {
    suspend fun run() {
        // Guest users are always checked; other users are checked only when the activity does not
        // ask to skip.
        if (isGuestMode() || !firstActivity.shouldSkipPurchaseCheck()) {
            info("IAB checking subscription payments from activity ${firstActivity.javaClass.simpleName}")

            val iab = BillingHelper()
            // Held weakly so that the billing callbacks do not keep the first activity alive.
            val activity = WeakReference(firstActivity)

            iab.startConnection(firstActivity) { result ->
                if (!result.isSuccessful()) {
                    iab.release()
                    activity.get().showSubscriptionError()
                }
                else {
                    with(activity.get()) {
                        if (this != null) {
                            iab.showManageSubscriptions(this) { token ->
                                iab.queryPurchases { failure, purchases, productDetails ->
                                    if (failure != null) {
                                        activity.get().showSubscriptionError()
                                        iab.release()
                                    } else {
                                        if (isSignedIn() || isGuestMode()) {
                                            with(activity.get()) {
                                                if (this != null)
                                                    listener.restorePurchasesForToken(iab, purchases, productDetails, token, this)
                                            }
                                        } else
                                            iab.release()
                                    }
                                }
                            }
                        } else {
                            iab.release()
                        }
                    }
                }
            }
        }
    }
}
