/*
 * Holds a PdfRedirectActivity and, on each invoke, calls its finishRedirect(), returning
 * Unit.INSTANCE so Kotlin callers see a no-value result.
 */
package com.dorderio.app;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class PdfRedirectFinishAction implements Function0 {
    public final PdfRedirectActivity activity;

    public PdfRedirectFinishAction(PdfRedirectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        activity.finishRedirect();
        return Unit.INSTANCE;
    }
}
