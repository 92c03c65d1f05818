/*
 * Defers a billing callback by capturing a one-argument action and a BillingResult at
 * construction. Each invoke passes that same result to the action and returns Kotlin's Unit.
 */
package com.dorderio.app.utilities;

import com.android.billingclient.api.BillingResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.functions.Function0;

public final class BillingResultActionRunnable implements Function0 {
    public final Function1 $action;
    public final BillingResult $result;

    public BillingResultActionRunnable(Function1 $action, BillingResult $result) {
        this.$action = $action;
        this.$result = $result;
    }

    @Override
    public final Object invoke() {
        this.$action.invoke(this.$result);
        return Unit.INSTANCE;
    }
}
