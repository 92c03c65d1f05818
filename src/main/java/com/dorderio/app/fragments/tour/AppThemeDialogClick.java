/*
 * Dialog button listener that forwards each click, with the dialog and pressed button index, to
 * SetupAppTheme.ignoreDialogClick and keeps no state.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

public final class AppThemeDialogClick implements DialogInterface.OnClickListener {
    public AppThemeDialogClick() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        SetupAppTheme.ignoreDialogClick(dialogInterface, i);
    }

    /**
     * The int argument is ignored, so this builds the same listener as the no-argument
     * constructor.
     */
    public AppThemeDialogClick(int i) {
    }
}
