/*
 * A one-argument function that casts its argument to DialogInterface, passes it to
 * EditCard.FooterViewHolder.onDialogClick and returns that call's result; any other argument type
 * throws ClassCastException.
 */
package com.dorderio.app.fragments.businesscard.main;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class EditCardDialogClickHandler implements Function1 {
    public EditCardDialogClickHandler() {
    }

    @Override
    public final Object invoke(Object p02) {
        return EditCard.FooterViewHolder.onDialogClick((DialogInterface) p02);
    }

    public EditCardDialogClickHandler(int i) {
    }
}
