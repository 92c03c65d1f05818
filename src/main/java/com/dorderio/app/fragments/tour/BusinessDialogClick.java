/*
 * Stateless dialog button listener that passes each click's dialog and button index straight to
 * SetupBusiness.noOp and does nothing else.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

public final class BusinessDialogClick implements DialogInterface.OnClickListener {
    public BusinessDialogClick() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        SetupBusiness.noOp(dialogInterface, i);
    }

    public BusinessDialogClick(int i) {
    }
}
