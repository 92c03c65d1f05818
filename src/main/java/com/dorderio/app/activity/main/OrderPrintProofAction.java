package com.dorderio.app.activity.main;

import yb.a_2;

public final class OrderPrintProofAction implements a_2 {
    public OrderPrintProofAction() {}

    /**
     * Returns the value from getNonSpaceRegexStatic each time it is invoked.
     */
    @Override
    public final Object invoke() {
        return OrderPrintProofActivity.getNonSpaceRegexStatic();
    }

    public OrderPrintProofAction(int i) {}
}
