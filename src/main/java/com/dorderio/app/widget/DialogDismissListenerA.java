/*
 * Dialog click listener that passes the dialog and the clicked button or item index unchanged to
 * DialogHost.Bb and returns nothing of its own.
 */
package com.dorderio.app.widget;

import android.content.DialogInterface;

public final /* synthetic */ class DialogDismissListenerA implements DialogInterface.OnClickListener {
    public DialogDismissListenerA() {
    }

    public /* synthetic */ DialogDismissListenerA(int i) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        DialogHost.Bb(dialogInterface, i);
    }
}
