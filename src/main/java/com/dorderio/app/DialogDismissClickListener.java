/*
 * Click listener that dismisses the AlertDialog given at construction through
 * HelpersKt.dismissDialog each time the view is clicked, whichever view that is.
 */
package com.dorderio.app;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dorderio.core.util.HelpersKt;

public final class DialogDismissClickListener implements View.OnClickListener {
    public final AlertDialog dialog;

    public DialogDismissClickListener(AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        HelpersKt.dismissDialog(this.dialog);
    }
}
