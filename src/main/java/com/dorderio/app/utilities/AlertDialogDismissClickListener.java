/*
 * Click listener that hands its stored AlertDialog to HelpersKt.closeDialog whenever the view it
 * is attached to is clicked; the clicked view itself is ignored.
 */
package com.dorderio.app.utilities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dorderio.core.util.HelpersKt;

public final class AlertDialogDismissClickListener implements View.OnClickListener {
    public final AlertDialog dialog;

    public AlertDialogDismissClickListener(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        HelpersKt.closeDialog(this.dialog);
    }
}
