package com.dorderio.app.activity.main;

import kotlin.Unit;

import yb.a_2;

/**
 * Finishes the captured MainActivity each time it is invoked.
 */
public final class MainActivityCloseAction implements a_2 {
    public final MainActivity activity;

    public MainActivityCloseAction(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // yb.a_2
    public final Object invoke() {
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
