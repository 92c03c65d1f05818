package com.dorderio.app;

import kotlin.Unit;

import yb.ViewProvider;

/**
 * Calling invoke closes the captured RedirectActivity and returns Unit, so the result carries no
 * value.
 */
public final class RedirectActivityFinishActionC implements ViewProvider {
    public final RedirectActivity activity;

    public RedirectActivityFinishActionC(RedirectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        activity.finish();
        return Unit.INSTANCE;
    }
}
