/*
 * Zero-argument action bound to one MainActivity; invoking it finishes that activity and returns
 * Unit to meet the Function0 contract.
 */
package com.dorderio.app.activity.main;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class MainActivityCloseAction implements Function0 {
    public final MainActivity activity;

    public MainActivityCloseAction(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
