/*
 * Routes Play Billing consume responses to PurchaseConsumer.onConsumeResult, passing the
 * BillingResult and the purchase token unchanged. It holds no fields, so one instance can serve
 * several consume calls.
 */
package com.dorderio.app.utilities;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

public final class BillingStatusListener implements ConsumeResponseListener {
    public BillingStatusListener() {
    }

    @Override
    public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        PurchaseConsumer.onConsumeResult(billingResult, purchaseToken);
    }

    public BillingStatusListener(int i) {
    }
}
