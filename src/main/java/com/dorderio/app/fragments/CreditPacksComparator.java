package com.dorderio.app.fragments;

import com.dorderio.app.viewmodel.credits.CreditPacksState;

import kotlin.jvm.functions.Function2;

/**
 * Adapts CreditPacks.isSameState to a two-argument function comparing two CreditPacksState values.
 */
public final class CreditPacksComparator implements Function2 {
    public CreditPacksComparator() {}

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        return CreditPacks.isSameState((CreditPacksState) obj, (CreditPacksState) obj2);
    }

    /**
     * The int argument is ignored; behaviour matches the no-arg constructor.
     */
    public CreditPacksComparator(int i10) {}
}
