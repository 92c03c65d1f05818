/*
 * Wraps the static DowngradeActivity.downgradeAction call as a Kotlin no-argument function and
 * returns its result unchanged.
 */
package com.dorderio.app.activity;

import kotlin.jvm.functions.Function0;

public final class DowngradeAction implements Function0 {
    public DowngradeAction() {}

    @Override
    public final Object invoke() {
        return DowngradeActivity.downgradeAction();
    }

    public DowngradeAction(int i) {}
}
