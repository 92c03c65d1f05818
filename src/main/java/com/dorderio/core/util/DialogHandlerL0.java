/*
 * Function1 that casts its argument to DialogInterface and returns whatever
 * DialogUtils.noOpListener gives for it.
 */
package com.dorderio.core.util;

public final class DialogHandlerL0 implements kotlin.jvm.functions.Function1 {
    public DialogHandlerL0() {}

    @Override
    public final Object invoke(Object obj) {
        // A value that is not a DialogInterface fails this cast with ClassCastException.
        return com.dorderio.core.util.DialogUtils.noOpListener((android.content.DialogInterface) obj);
    }

    // Alternate constructor; the argument is ignored.
    public DialogHandlerL0(int i) {}
}
