/*
 * Stateless dialog button listener that forwards each click's dialog and button index to
 * SetupEmailValidation.onIgnoreClick2; the int constructor discards its argument and builds the
 * same listener.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

public final class EmailValidationIgnoreClickSecond implements DialogInterface.OnClickListener {
    public EmailValidationIgnoreClickSecond() {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        SetupEmailValidation.onIgnoreClick2(dialogInterface, i);
    }

    public EmailValidationIgnoreClickSecond(int i) {
    }
}
