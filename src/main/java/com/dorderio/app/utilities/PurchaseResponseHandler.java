/*
 * Billing listener that forwards the BillingResult of a purchase acknowledgement to
 * BillingHelper.onBillingResult and adds no handling of its own.
 */
package com.dorderio.app.utilities;

import com.android.billingclient.api.BillingResult;

public final class PurchaseResponseHandler implements com.android.billingclient.api.AcknowledgePurchaseResponseListener {
    public PurchaseResponseHandler() {
    }

    public PurchaseResponseHandler(int i) {
    }

    @Override // com.android.billingclient.api.AcknowledgePurchaseResponseListener
    public final void onAcknowledgePurchaseResponse(BillingResult result) {
        BillingHelper.onBillingResult(result);
    }
}
