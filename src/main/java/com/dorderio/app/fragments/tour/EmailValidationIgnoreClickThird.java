/*
 * Stateless dialog button listener that forwards each click's dialog and button index to
 * SetupEmailValidation.onIgnoreClick3; the int constructor discards its argument and builds the
 * same listener.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

public final class EmailValidationIgnoreClickThird implements DialogInterface.OnClickListener {
    public EmailValidationIgnoreClickThird() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        SetupEmailValidation.onIgnoreClick3(dialogInterface, i);
    }

    public EmailValidationIgnoreClickThird(int i) {
    }
}
