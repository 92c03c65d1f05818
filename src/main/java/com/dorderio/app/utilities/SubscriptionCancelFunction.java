/*
 * Adapts SubscriptionIab.DefaultImpls.handleSubscriptionCancel to Function1, casting the argument
 * to DialogInterface and returning the handler's result unchanged to the caller.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SubscriptionCancelFunction implements Function1 {
    public SubscriptionCancelFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return SubscriptionIab.DefaultImpls.handleSubscriptionCancel((DialogInterface) arg);
    }

    public SubscriptionCancelFunction(int i) {
    }
}
