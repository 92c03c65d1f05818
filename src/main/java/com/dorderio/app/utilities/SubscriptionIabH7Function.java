/*
 * Billing callback bound to one SubscriptionIab that, on receiving a BillingResult, calls
 * reloadState on it and returns Unit.
 */
package com.dorderio.app.utilities;

import com.android.billingclient.api.BillingResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SubscriptionIabH7Function implements Function1 {
    public final SubscriptionIab subscriptionIab;

    public SubscriptionIabH7Function(SubscriptionIab subscriptionIab) {
        this.subscriptionIab = subscriptionIab;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        Iab iab = this.subscriptionIab;
        // The result is cast but never inspected, so state reloads whatever response code arrived.
        BillingResult result = (BillingResult) arg;
        iab.reloadState();
        return Unit.INSTANCE;
    }
}
