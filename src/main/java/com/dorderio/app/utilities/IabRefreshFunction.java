/*
 * Ignores its argument, calls getPendingCallback on the CreditsIab captured at construction
 * through its Iab type, and returns Unit to the caller.
 */
package com.dorderio.app.utilities;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class IabRefreshFunction implements Function1 {
    public final CreditsIab $this;

    public IabRefreshFunction(CreditsIab $this) {
        this.$this = $this;
    }

    @Override
    public final Object invoke(Object arg) {
        Iab iab = this.$this;
        iab.getPendingCallback();
        return Unit.INSTANCE;
    }
}
