/*
 * Callback that reruns Pager.DefaultImpls.setupPager on the captured Pager each time it is
 * invoked, then returns Unit.
 */
package com.dorderio.core.base;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class ResetCallback implements Function0 {
    public final Pager target;

    public ResetCallback(Pager target) {
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Pager.DefaultImpls.setupPager(this.target);
        return Unit.INSTANCE;
    }
}
