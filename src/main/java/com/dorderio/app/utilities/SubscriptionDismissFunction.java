/*
 * Forwards a DialogInterface to SubscriptionIab.DefaultImpls.handleSubscriptionDismiss through
 * Function1, so the handler can be registered where a Kotlin lambda is expected.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SubscriptionDismissFunction implements Function1 {
    public SubscriptionDismissFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return SubscriptionIab.DefaultImpls.handleSubscriptionDismiss((DialogInterface) arg);
    }

    public SubscriptionDismissFunction(int i) {
    }
}
