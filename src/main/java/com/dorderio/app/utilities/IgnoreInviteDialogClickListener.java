/*
 * Android click listener that forwards the dialog and its which value to
 * ShareYourLove.ignoreInviteDialogClick. It holds no state, so instances are interchangeable.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

public final class IgnoreInviteDialogClickListener implements DialogInterface.OnClickListener {
    public IgnoreInviteDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ShareYourLove.ignoreInviteDialogClick(dialog, which);
    }

    public IgnoreInviteDialogClickListener(int i) {
    }
}
