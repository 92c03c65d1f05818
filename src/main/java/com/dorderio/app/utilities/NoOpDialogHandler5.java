/*
 * Accepts a dialog, does nothing with it and returns Unit; passing an object that is not a
 * DialogInterface throws ClassCastException.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NoOpDialogHandler5 implements Function1 {
    public NoOpDialogHandler5() {
    }

    public NoOpDialogHandler5(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        DialogInterface dialog = (DialogInterface) obj;
        return Unit.INSTANCE;
    }}
