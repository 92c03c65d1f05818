package com.dorderio.app;

import kotlin.Unit;

import yb.ViewProvider;

/**
 * Calling invoke closes the captured FileConversionActivity and returns Unit, so the result
 * carries no value.
 */
public final class FileConversionFinishActionA implements ViewProvider {
    public final FileConversionActivity activity;

    public FileConversionFinishActionA(FileConversionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        activity.finish();
        return Unit.INSTANCE;
    }
}
