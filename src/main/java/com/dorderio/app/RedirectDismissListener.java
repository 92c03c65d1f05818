/*
 * Finishes the RedirectActivity given at construction when a dialog it listens to is dismissed; it
 * behaves the same as RedirectDismissFinisher.
 */
package com.dorderio.app;

import android.content.DialogInterface;

public final class RedirectDismissListener implements DialogInterface.OnDismissListener {
    public final RedirectActivity activity;

    public RedirectDismissListener(RedirectActivity redirectActivity) {
        this.activity = redirectActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.finish();
    }
}
