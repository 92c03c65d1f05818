/*
 * Function1 that casts its argument to EditText and returns HelpersKt.readEditText for it.
 */
package com.dorderio.core.util;

public final class EditTextGetter implements kotlin.jvm.functions.Function1 {
    public EditTextGetter() {}

    @Override
    public final Object invoke(Object obj) {
        // A null argument passes the cast and reaches readEditText as null.
        return HelpersKt.readEditText((android.widget.EditText) obj);
    }

    // Alternate constructor; the argument is ignored.
    public EditTextGetter(int i) {}
}
