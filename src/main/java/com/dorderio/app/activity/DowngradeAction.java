package com.dorderio.app.activity;

import yb.a_2;

/**
 * Stateless action that returns DowngradeActivity.downgradeAction() on every call.
 */
public final class DowngradeAction implements a_2 {
    public DowngradeAction() {}

    @Override
    public final Object invoke() {
        return DowngradeActivity.downgradeAction();
    }

    public DowngradeAction(int i) {}
}
