package com.dorderio.app.activity;

import yb.a_2;

/**
 * Neither the constructor nor invoke completes, so no instance can be built or run.
 */
public final class ScrollableUpgradeOfferAction implements a_2 {
    public ScrollableUpgradeOfferActivity activity;

    // Always throws a NullPointerException.
    public ScrollableUpgradeOfferAction(ScrollableUpgradeOfferActivity activity) {
        throw null;
    }

    // Always throws a NullPointerException.
    @Override
    public final Object invoke() {
        throw null;
    }
}
