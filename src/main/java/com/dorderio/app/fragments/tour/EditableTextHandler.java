/*
 * Stateless function that casts its argument to Editable and returns the result of
 * SetupPlaceholdersContact.onPhoneTextChanged; the int constructor's argument is ignored.
 */
package com.dorderio.app.fragments.tour;

import android.text.Editable;

import kotlin.jvm.functions.Function1;

public final class EditableTextHandler implements Function1 {
    public EditableTextHandler() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return SetupPlaceholdersContact.onPhoneTextChanged((Editable) obj);
    }

    public EditableTextHandler(int i) {
    }
}
