/*
 * No-argument action that calls finish on the captured RedirectActivity and returns Unit, so it
 * can serve as a Kotlin Function0 callback.
 */
package com.dorderio.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class RedirectFinishAction implements Function0 {
    public final RedirectActivity activity;

    public RedirectFinishAction(RedirectActivity redirectActivity) {
        this.activity = redirectActivity;
    }

    @Override
    public final Object invoke() {
        this.activity.finish();
        return Unit.INSTANCE;
    }
}
