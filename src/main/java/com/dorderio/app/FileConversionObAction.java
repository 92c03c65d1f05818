/*
 * Captures a FileConversionActivity and, on each invoke, calls its finishRedirect() rather than
 * finish(), then returns Unit.INSTANCE as the Kotlin no-value result.
 */
package com.dorderio.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class FileConversionObAction implements Function0 {
    public final FileConversionActivity activity;

    public FileConversionObAction(FileConversionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        activity.finishRedirect();
        return Unit.INSTANCE;
    }
}
