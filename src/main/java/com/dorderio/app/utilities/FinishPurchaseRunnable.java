/*
 * Defers a call to finishPurchase on the Iab captured at construction. Each invoke calls it again
 * and returns Unit.
 */
package com.dorderio.app.utilities;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class FinishPurchaseRunnable implements Function0 {
    public final Iab $this;

    public FinishPurchaseRunnable(Iab $this) {
        this.$this = $this;
    }

    @Override
    public final Object invoke() {
        this.$this.finishPurchase();
        return Unit.INSTANCE;
    }
}
