/*
 * Captures a Dorderio.RecyclerCallbacks target and a Recycler at construction. On invoke it calls
 * target.updateRecycler with that same recycler and returns Unit.INSTANCE, and repeated invokes
 * reuse the same pair.
 */
package com.dorderio.app;

import com.dorderio.core.base.recycler.Recycler;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class RecyclerUpdateAction implements Function0 {
    public final Dorderio.RecyclerCallbacks target;
    public final Recycler recycler;

    public RecyclerUpdateAction(Dorderio.RecyclerCallbacks target, Recycler recycler) {
        this.target = target;
        this.recycler = recycler;
    }

    @Override
    public final Object invoke() {
        target.updateRecycler(recycler);
        return Unit.INSTANCE;
    }
}
