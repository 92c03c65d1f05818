/*
 * Stateless dialog button listener that passes each click's dialog and button index to
 * SetupPlaceholdersContact.onDialogButtonClicked; the int constructor ignores its argument and
 * yields the same listener.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

public final class ContactPlaceholdersDialogClick implements DialogInterface.OnClickListener {
    public ContactPlaceholdersDialogClick() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        SetupPlaceholdersContact.onDialogButtonClicked(dialogInterface, i);
    }

    public ContactPlaceholdersDialogClick(int i) {
    }
}
