/*
 * Stateless dialog button listener that delegates every click to
 * SetupPlaceholdersCompany.ignoreDialogClick; the int constructor discards its argument and yields
 * an identical listener.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

public final class CompanyPlaceholdersDialogClick implements DialogInterface.OnClickListener {
    public CompanyPlaceholdersDialogClick() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        SetupPlaceholdersCompany.ignoreDialogClick(dialogInterface, i);
    }

    public CompanyPlaceholdersDialogClick(int i) {
    }
}
