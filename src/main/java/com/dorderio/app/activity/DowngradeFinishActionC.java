/*
 * Kotlin no-argument callback that finishes the DowngradeActivity it was built with, then returns
 * Unit.
 */
package com.dorderio.app.activity;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class DowngradeFinishActionC implements Function0 {
    public final DowngradeActivity activity;

    public DowngradeFinishActionC(DowngradeActivity downgradeActivity) {
        this.activity = downgradeActivity;
    }

    @Override
    public final Object invoke() {
        this.activity.finish();
        // Unit is returned because Function0 must hand back an object.
        return Unit.INSTANCE;
    }
}
