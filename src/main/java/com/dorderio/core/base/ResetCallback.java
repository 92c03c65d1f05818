package com.dorderio.core.base;

import kotlin.Unit;

import yb.a_2;

public final class ResetCallback implements a_2 {
    public final Pager target;

    public ResetCallback(Pager target) {
        this.target = target;
    }

    @Override // yb.a_2
    public final Object invoke() {
        // Re-runs the pager setup on the captured target each time it is invoked.
        Pager.DefaultImpls.setupPager(this.target);
        return Unit.INSTANCE;
    }
}
