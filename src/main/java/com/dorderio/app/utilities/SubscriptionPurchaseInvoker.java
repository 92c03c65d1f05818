/*
 * Deferred purchase processing: the constructor captures a SubscriptionIab, the Purchase and
 * SkuDetails, three flags and a SKU list, and invoke hands them to
 * SubscriptionIab.DefaultImpls.processPurchase and returns Unit.
 */
package com.dorderio.app.utilities;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SubscriptionPurchaseInvoker implements Function0 {
    public final SubscriptionIab subscriptionIab;
    public final Purchase purchase;
    public final SkuDetails skuDetails;
    public final boolean autoRenew;
    public final boolean isUpgrade;
    public final boolean isTrial;
    /**
     * Raw List; element types are not checked here.
     */
    public final List skus;

    public SubscriptionPurchaseInvoker(SubscriptionIab subscriptionIab, Purchase purchase, SkuDetails skuDetails,
            boolean autoRenew, boolean isUpgrade, boolean isTrial, List skus) {
        this.subscriptionIab = subscriptionIab;
        this.purchase = purchase;
        this.skuDetails = skuDetails;
        this.autoRenew = autoRenew;
        this.isUpgrade = isUpgrade;
        this.isTrial = isTrial;
        this.skus = skus;
    }

    @Override
    public final Object invoke() {
        // The SubscriptionIab goes in as the first argument because this DefaultImpls method is
        // static and takes its receiver explicitly.
        SubscriptionIab.DefaultImpls.processPurchase(subscriptionIab, purchase, skuDetails, autoRenew, isUpgrade, isTrial, skus);
        return Unit.INSTANCE;
    }}
