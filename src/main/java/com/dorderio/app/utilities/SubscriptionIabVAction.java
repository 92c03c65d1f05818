/*
 * No-argument action that passes its stored Function0 to runAction on its stored SubscriptionIab,
 * discards any value, and returns Unit.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class SubscriptionIabVAction implements Function0 {
    public final SubscriptionIab subscriptionIab;
    /**
     * Stored as given and handed on unchanged; this class never calls it itself, so runAction
     * decides when and whether it runs.
     */
    public final Function0 action;

    public SubscriptionIabVAction(SubscriptionIab subscriptionIab, Function0 viewProvider) {
        this.subscriptionIab = subscriptionIab;
        this.action = viewProvider;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        SubscriptionIab subscriptionIab = this.subscriptionIab;
        subscriptionIab.runAction(this.action);
        return Unit.INSTANCE;
    }
}
