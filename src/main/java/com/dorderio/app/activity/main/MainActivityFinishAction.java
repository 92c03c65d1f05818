package com.dorderio.app.activity.main;

import kotlin.Unit;

import yb.a_2;

/**
 * Finishes the captured MainActivity on every invocation; calling it again repeats finish().
 */
public final class MainActivityFinishAction implements a_2 {
    public final MainActivity activity;

    public MainActivityFinishAction(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // yb.a_2
    public final Object invoke() {
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
