/*
 * Passes each click, the dialog plus Android's which value, straight to
 * ShareYourLove.ignoreTwitterDialogClick. With no fields, one instance can be shared across
 * dialogs.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

public final class IgnoreTwitterDialogClickListener implements DialogInterface.OnClickListener {
    public IgnoreTwitterDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ShareYourLove.ignoreTwitterDialogClick(dialog, which);
    }

    public IgnoreTwitterDialogClickListener(int i) {
    }
}
