/*
 * Finishes the PdfRedirectActivity it was built with whenever a dialog it is set on is dismissed,
 * whatever the dialog or cause.
 */
package com.dorderio.app;

import android.content.DialogInterface;

public final class PdfRedirectDismissListener implements DialogInterface.OnDismissListener {
    public final PdfRedirectActivity activity;

    public PdfRedirectDismissListener(PdfRedirectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
