/*
 * A Kotlin no-argument function type that keeps a reference to a ScrollableUpgradeOfferActivity in
 * a public field.
 */
package com.dorderio.app.activity;

import kotlin.jvm.functions.Function0;

public final class ScrollableUpgradeOfferAction implements Function0 {
    /**
     * Public and not final, so other code can assign it directly.
     */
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
