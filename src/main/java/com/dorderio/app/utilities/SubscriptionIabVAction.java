package com.dorderio.app.utilities;

import functions.ViewProvider;

import kotlin.Unit;

/**
 * Wraps an action so that it runs through SubscriptionIab.runAction instead of directly.
 */
public final class SubscriptionIabVAction implements ViewProvider {
    public final SubscriptionIab subscriptionIab;
    public final ViewProvider action;

    public SubscriptionIabVAction(SubscriptionIab subscriptionIab, ViewProvider viewProvider) {
        this.subscriptionIab = subscriptionIab;
        this.action = viewProvider;
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        SubscriptionIab subscriptionIab = this.subscriptionIab;
        // The wrapped action is handed over as is; when and whether it runs is decided by
        // runAction.
        subscriptionIab.runAction(this.action);
        return Unit.INSTANCE;
    }
}
