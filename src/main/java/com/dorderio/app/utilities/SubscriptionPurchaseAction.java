/*
 * Deferred action that, on invoke, passes its stored SubscriptionIab, Purchase, SkuDetails, three
 * flags and SKU details list to SubscriptionIab.DefaultImpls.completePurchase, then returns Unit.
 */
package com.dorderio.app.utilities;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import kotlin.jvm.functions.Function0;

import java.util.List;

import kotlin.Unit;

public final class SubscriptionPurchaseAction implements Function0 {
    public final SubscriptionIab subscriptionIab;
    public final Purchase purchase;
    public final SkuDetails skuDetails;
    /**
     * The three booleans are passed by position in the order verified, restored, notifyUser, so
     * swapping constructor arguments compiles but changes behavior.
     */
    public final boolean verified;
    public final boolean restored;
    public final boolean notifyUser;
    public final List skuDetailsList;

    public SubscriptionPurchaseAction(SubscriptionIab subscriptionIab, Purchase purchase, SkuDetails skuDetails, boolean verified, boolean restored, boolean notifyUser, List skuDetailsList) {
        this.subscriptionIab = subscriptionIab;
        this.purchase = purchase;
        this.skuDetails = skuDetails;
        this.verified = verified;
        this.restored = restored;
        this.notifyUser = notifyUser;
        this.skuDetailsList = skuDetailsList;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The interface's default implementation is called statically, with the instance as the
        // first argument, so an override of completePurchase in the SubscriptionIab implementation
        // is not used by this action.
        SubscriptionIab.DefaultImpls.completePurchase(this.subscriptionIab, this.purchase, this.skuDetails, this.verified, this.restored, this.notifyUser, this.skuDetailsList);
        return Unit.INSTANCE;
    }
}
