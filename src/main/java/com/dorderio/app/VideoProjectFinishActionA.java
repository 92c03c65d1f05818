package com.dorderio.app;

import kotlin.Unit;

import yb.ViewProvider;

/**
 * Calling invoke closes the captured VideoProjectRedirectActivity and returns Unit, so the result
 * carries no value.
 */
public final class VideoProjectFinishActionA implements ViewProvider {
    public final VideoProjectRedirectActivity activity;

    public VideoProjectFinishActionA(VideoProjectRedirectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        activity.finish();
        return Unit.INSTANCE;
    }
}
