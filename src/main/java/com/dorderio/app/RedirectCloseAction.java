/*
 * No-argument action that finishes the RedirectActivity captured at construction and returns Unit;
 * RedirectFinishAction does the same.
 */
package com.dorderio.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class RedirectCloseAction implements Function0 {
    public final RedirectActivity activity;

    public RedirectCloseAction(RedirectActivity redirectActivity) {
        this.activity = redirectActivity;
    }

    @Override
    public final Object invoke() {
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
