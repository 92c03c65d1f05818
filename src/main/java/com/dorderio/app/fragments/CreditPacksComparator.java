package com.dorderio.app.fragments;

import com.dorderio.app.viewmodel.credits.CreditPacksState;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * CreditPacks' state comparison for distinctUntilChanged: two CreditPacksState values are the same when equal.
 */
public final class CreditPacksComparator implements Function2 {
    public CreditPacksComparator() {}

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return Intrinsics.areEqual((CreditPacksState) obj, (CreditPacksState) obj2);
    }

    /**
     * The int argument is ignored; behaviour matches the no-arg constructor.
     */
    public CreditPacksComparator(int i10) {}
}
