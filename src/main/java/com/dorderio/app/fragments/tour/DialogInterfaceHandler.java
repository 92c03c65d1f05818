/*
 * Stateless function that casts its argument to DialogInterface and returns the result of
 * RateAppDialog.onDialogDismissedBridge for it; the int constructor's argument is unused.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DialogInterfaceHandler implements Function1 {
    public DialogInterfaceHandler() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return RateAppDialog.onDialogDismissedBridge((DialogInterface) obj);
    }

    public DialogInterfaceHandler(int i) {
    }
}
