/*
 * Same as RedirectActivityFinishActionA: it keeps the activity it was given and finishes it on
 * each invoke, then returns Unit.INSTANCE.
 */
package com.dorderio.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class RedirectActivityFinishActionB implements Function0 {
    public final RedirectActivity activity;

    public RedirectActivityFinishActionB(RedirectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        activity.finish();
        return Unit.INSTANCE;
    }
}
