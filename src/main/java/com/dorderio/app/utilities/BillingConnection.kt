package com.dorderio.app.utilities

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

/**
 * The Play Billing connection an upgrade screen holds while it is open: its helper and the result
 * of the last setup. Nothing counts as connected until setup reported success.
 */
class BillingConnection(val helper: BillingHelper = BillingHelper()) {

    /** Result of the last setup attempt; null while none has finished. */
    var setupResult: BillingResult? = null

    val isConnected: Boolean
        get() = setupResult?.responseCode == BillingClient.BillingResponseCode.OK && helper.isReady

    fun release() {
        setupResult = null
        helper.release()
    }
}
