/*
 * Stateless dialog button listener that hands every click, dialog and button index included, to
 * SetupProjects.ignoreDialogClick; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

public final class ForwardingDialogClick implements DialogInterface.OnClickListener {
    public ForwardingDialogClick() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        SetupProjects.ignoreDialogClick(dialogInterface, i);
    }

    public ForwardingDialogClick(int i) {
    }
}
