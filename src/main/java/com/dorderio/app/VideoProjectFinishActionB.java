/*
 * Same as VideoProjectFinishActionA: it stores the activity it was given, calls finish() on it
 * each time it is invoked, and returns Unit.INSTANCE.
 */
package com.dorderio.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class VideoProjectFinishActionB implements Function0 {
    public final VideoProjectRedirectActivity activity;

    public VideoProjectFinishActionB(VideoProjectRedirectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        activity.finish();
        return Unit.INSTANCE;
    }
}
