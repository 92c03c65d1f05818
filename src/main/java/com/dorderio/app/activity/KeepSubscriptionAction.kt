/*
 * When invoked, logs a keep_subscription action tagged with the held BillingResult's response
 * code.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.BillingResult
import com.dorderio.app.utilities.logCancelAction

internal class KeepSubscriptionAction(
    private val activity: DowngradeActivity,
    private val result: BillingResult
) {
    suspend operator fun invoke() {
        activity.logCancelAction("keep_subscription_${result.responseCode}")
    }
}
