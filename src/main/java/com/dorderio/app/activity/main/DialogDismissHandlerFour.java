/*
 * Accepts a dialog and does nothing with it except return Unit; the cast still throws
 * ClassCastException for an argument that is not a DialogInterface.
 */
package com.dorderio.app.activity.main;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogDismissHandlerFour implements Function1 {
    public DialogDismissHandlerFour() {}

    @Override
    public final Object invoke(Object any) {
        DialogInterface dialog = (DialogInterface) any;
        return Unit.INSTANCE;
    }

    public DialogDismissHandlerFour(int i) {}
}
