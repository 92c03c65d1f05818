/*
 * Reduces Play Billing results to success or failure and logs purchase acknowledgements and
 * consumptions, as info when the result is OK and otherwise as a warning with its response code
 * and debug message.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.dorderio.core.util.info
import com.dorderio.core.util.warn

/**
 * Reading and logging Play Billing results.
 */
object BillingResults {

    /**
     * A null result is a failure, since its response code is then null and never equals OK.
     */
    fun isSuccessful(result: BillingResult?): Boolean = result?.responseCode == BillingClient.BillingResponseCode.OK

    fun logAcknowledged(result: BillingResult?) = log("Acknowledge purchase", result)

    fun logConsumed(result: BillingResult?) = log("Consume purchase", result)

    private fun log(action: String, result: BillingResult?) {
        // For a null result the warning reads "failed: null null".
        if (isSuccessful(result))
            info("$action: OK")
        else
            warn("$action failed: ${result?.responseCode} ${result?.debugMessage}")
    }
}
