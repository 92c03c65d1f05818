/*
 * Behaves the same as FileConversionFinishActionA: it keeps the activity passed in and calls
 * finish() on it each time it is invoked, returning Unit.INSTANCE.
 */
package com.dorderio.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class FileConversionFinishActionB implements Function0 {
    public final FileConversionActivity activity;

    public FileConversionFinishActionB(FileConversionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        activity.finish();
        return Unit.INSTANCE;
    }
}
