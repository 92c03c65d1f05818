/*
 * Stateless dialog button listener that forwards each click's dialog and button index to
 * SetupEmailValidation.onIgnoreClick1; the int constructor discards its argument and builds the
 * same listener.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

public final class EmailValidationIgnoreClickFirst implements DialogInterface.OnClickListener {
    public EmailValidationIgnoreClickFirst() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        SetupEmailValidation.onIgnoreClick1(dialogInterface, i);
    }

    public EmailValidationIgnoreClickFirst(int i) {
    }
}
