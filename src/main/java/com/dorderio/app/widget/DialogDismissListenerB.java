/*
 * Dialog click listener that passes the dialog and the clicked button or item index unchanged to
 * ProjectPagesPicker.ignoreClick and adds no behavior of its own.
 */
package com.dorderio.app.widget;

import android.content.DialogInterface;

public final /* synthetic */ class DialogDismissListenerB implements DialogInterface.OnClickListener {
    public DialogDismissListenerB() {
    }

    public /* synthetic */ DialogDismissListenerB(int i) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        ProjectPagesPicker.ignoreClick(dialogInterface, i);
    }
}
