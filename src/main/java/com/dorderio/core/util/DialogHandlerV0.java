/*
 * Function1 that casts its argument to DialogInterface and returns whatever
 * DialogUtils.noOpDismiss gives for it.
 */
package com.dorderio.core.util;

public final class DialogHandlerV0 implements kotlin.jvm.functions.Function1 {
    public DialogHandlerV0() {}

    @Override
    public final Object invoke(Object obj) {
        // A value that is not a DialogInterface fails this cast with ClassCastException.
        return com.dorderio.core.util.DialogUtils.noOpDismiss((android.content.DialogInterface) obj);
    }

    // Alternate constructor; the argument is ignored.
    public DialogHandlerV0(int i) {}
}
