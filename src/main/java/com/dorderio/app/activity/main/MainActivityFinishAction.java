/*
 * Holds one MainActivity and finishes it each time it is invoked, returning Unit; a second invoke
 * calls finish again on the same activity.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class MainActivityFinishAction implements Function0 {
    public final MainActivity activity;

    public MainActivityFinishAction(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
