/*
 * Stateless function that casts its argument to Editable and returns
 * BrandKitCompanyDetailsFragment.onPhoneTextChanged of it; the int constructor's argument is
 * ignored.
 */
package com.dorderio.app.fragments.tour;

import android.text.Editable;

import kotlin.jvm.functions.Function1;

public final class EditableTextMapper implements Function1 {
    public EditableTextMapper() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return BrandKitCompanyDetailsFragment.onPhoneTextChanged((Editable) obj);
    }

    public EditableTextMapper(int i) {
    }
}
