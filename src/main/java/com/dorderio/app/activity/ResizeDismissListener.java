/*
 * Finishes the ResizeActivity it was built with whenever a dialog it is set on is dismissed,
 * whatever the dialog or cause.
 */
package com.dorderio.app.activity;

import android.content.DialogInterface;

public final class ResizeDismissListener implements DialogInterface.OnDismissListener {
    public final ResizeActivity activity;

    public ResizeDismissListener(ResizeActivity resizeActivity) {
        this.activity = resizeActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.finish();
    }
}
