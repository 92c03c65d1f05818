/*
 * Declares a Kotlin no-argument function class with a public CreditOfferActivity field, meant to
 * serve as a callback.
 */
package com.dorderio.app.activity;

import kotlin.jvm.functions.Function0;

public final class CreditOfferAction implements Function0 {
    public CreditOfferActivity activity;

    public CreditOfferAction(CreditOfferActivity activity) {
        throw null;
    }

    @Override
    public final Object invoke() {
        throw null;
    }
}
