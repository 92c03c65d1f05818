/*
 * Callback that configures a restore alert: it casts its argument to AlertBuilder and returns
 * SubscriptionIab.DefaultImpls.setupRestoreAlert for the captured SubscriptionIab and SKU.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class SubscriptionRestoreHandler implements Function1 {
    public final SubscriptionIab subscriptionIab;
    public final boolean flag;
    public final String sku;

    public SubscriptionRestoreHandler(SubscriptionIab subscriptionIab, boolean flag, String sku) {
        this.subscriptionIab = subscriptionIab;
        this.flag = flag;
        this.sku = sku;
    }

    @Override
    public final Object invoke(Object obj) {
        // A non-AlertBuilder argument throws ClassCastException at the cast.
        return SubscriptionIab.DefaultImpls.setupRestoreAlert(subscriptionIab, true, sku, (AlertBuilder) obj);
    }}
