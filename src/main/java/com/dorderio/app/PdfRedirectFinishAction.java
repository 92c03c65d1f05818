package com.dorderio.app;

import kotlin.Unit;

import yb.ViewProvider;

/**
 * Calls finishRedirect rather than finish on the captured PdfRedirectActivity, then returns Unit.
 */
public final class PdfRedirectFinishAction implements ViewProvider {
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
