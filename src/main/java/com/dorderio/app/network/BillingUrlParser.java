/*
 * Exposes companyPaymentProfilesRequest as a Function1 that takes a JSONObject; the int
 * constructor ignores its argument.
 */
package com.dorderio.app.network;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class BillingUrlParser implements Function1 {
    public BillingUrlParser() {}

    @Override
    public final Object invoke(Object p0) {
        return Repository$fetchBillingManagementUrl$2.companyPaymentProfilesRequest((JSONObject) p0);
    }

    public BillingUrlParser(int i) {}
}
