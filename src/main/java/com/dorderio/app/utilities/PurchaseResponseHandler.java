package com.dorderio.app.utilities;

import com.android.billingclient.api.q_2;

/**
 * Billing listener that forwards every result, success or failure, to
 * BillingHelper.onBillingResult.
 */
public final class PurchaseResponseHandler implements com.android.billingclient.api.c_2 {
    public PurchaseResponseHandler() {
    }

    public PurchaseResponseHandler(int i) {
    }

    @Override // com.android.billingclient.api.c_2
    public final void d(q_2 result) {
        BillingHelper.onBillingResult(result);
    }
}
