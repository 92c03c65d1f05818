/*
 * Finishes the RedirectActivity it was built with whenever a dialog it is set on is dismissed,
 * whatever the dialog or cause.
 */
package com.dorderio.app;

import android.content.DialogInterface;

public final class RedirectDismissListener2 implements DialogInterface.OnDismissListener {
    public final RedirectActivity activity;

    public RedirectDismissListener2(RedirectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
