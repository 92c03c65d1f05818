/*
 * Callback that holds eleven values: an Activity, a Purchase, two SKU sets, SharedPreferences, a
 * SessionListener, a BillingHelper, three lists and a source string. When an ApiResult arrives, it
 * passes all of them plus that result to the static SessionListener.handlePurchaseResult and
 * returns that call's result. The fields are set once in the constructor and only copied into
 * locals on each invoke, so repeated invocations reuse the same purchase, sets, lists and
 * preferences.
 */
package com.dorderio.app.utilities;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.dorderio.app.network.ApiResult;

import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class SessionListenerKFunction implements Function1 {
    public final Activity activity;
    public final Purchase purchase;
    public final Set skus;
    public final Set otherSkus;
    public final SharedPreferences sharedPreferences;
    public final SessionListener sessionListener;
    public final BillingHelper billingHelper;
    public final List purchases;
    public final List otherPurchases;
    public final List productIds;
    public final String source;

    public SessionListenerKFunction(Activity activity, Purchase purchase, Set skus, Set otherSkus, SharedPreferences sharedPreferences, SessionListener sessionListener, BillingHelper billingHelper, List purchases, List otherPurchases, List productIds, String source) {
        this.activity = activity;
        this.purchase = purchase;
        this.skus = skus;
        this.otherSkus = otherSkus;
        this.sharedPreferences = sharedPreferences;
        this.sessionListener = sessionListener;
        this.billingHelper = billingHelper;
        this.purchases = purchases;
        this.otherPurchases = otherPurchases;
        this.productIds = productIds;
        this.source = source;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        Activity activity = this.activity;
        Purchase purchase = this.purchase;
        Set skus = this.skus;
        Set otherSkus = this.otherSkus;
        SharedPreferences sharedPreferences = this.sharedPreferences;
        SessionListener sessionListener = this.sessionListener;
        BillingHelper billingHelper = this.billingHelper;
        List purchases = this.purchases;
        List otherPurchases = this.otherPurchases;
        List productIds = this.productIds;
        String source = this.source;
        // The argument must be an ApiResult or null; anything else fails this cast before
        // handlePurchaseResult is reached.
        ApiResult result = (ApiResult) arg;
        // The static method takes the captured values in constructor order with the result last,
        // and sessionListener goes in as an ordinary parameter rather than as the call's receiver,
        // so any reordering must change both sides together.
        return SessionListener.handlePurchaseResult(activity, purchase, skus, otherSkus, sharedPreferences, sessionListener, billingHelper, purchases, otherPurchases, productIds, source, result);
    }
}
