package com.dorderio.app.activity;

import kotlin.jvm.functions.Function0;

/**
 * Building or invoking this action always throws, so callers cannot use it.
 */
public final class UpgradeOfferAction implements Function0 {
    public UpgradeOfferActivity activity;

    // Always throws a NullPointerException.
    public UpgradeOfferAction(UpgradeOfferActivity activity) {
        throw null;
    }

    // Always throws a NullPointerException.
    @Override
    public final Object invoke() {
        throw null;
    }
}
