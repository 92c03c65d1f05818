package com.dorderio.app.activity;

import yb.a_2;

/**
 * Every use throws: constructing or invoking it raises NullPointerException.
 */
public final class CreditOfferAction implements a_2 {
    public CreditOfferActivity activity;

    public CreditOfferAction(CreditOfferActivity activity) {
        throw null;
    }

    @Override
    public final Object invoke() {
        throw null;
    }
}
