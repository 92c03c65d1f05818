/*
 * One-argument Kotlin function that casts its argument to FontFamily and returns the result of
 * FontPicker.isNotUploadedFilter for that family.
 */
package com.dorderio.app.fragments.editor;

import com.dorderio.app.model.FontFamily;

import kotlin.jvm.functions.Function1;

public final class FontPickerItemMapper implements Function1 {
    public FontPickerItemMapper() {}

    @Override
    public final Object invoke(Object obj) {
        return FontPicker.isNotUploadedFilter((FontFamily) obj);
    }

    public FontPickerItemMapper(int i) {}
}
