/*
 * Android InputFilter that hands all six arguments to UtilsKt.filterInput. By the InputFilter
 * contract, a null return accepts the edit and any other value replaces the inserted text.
 */
package com.dorderio.app.utilities;

import android.text.InputFilter;
import android.text.Spanned;

public final class TextInputFilter implements InputFilter {
    public TextInputFilter() {
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return UtilsKt.filterInput(source, start, end, dest, dstart, dend);
    }

    public TextInputFilter(int i) {
    }
}
