/*
 * Do-nothing dialog callback: it only casts its argument to DialogInterface, which throws
 * ClassCastException for other types, and returns Unit.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NoOpDialogHandler1 implements Function1 {
    public NoOpDialogHandler1() {
    }

    public NoOpDialogHandler1(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        DialogInterface dialog = (DialogInterface) obj;
        return Unit.INSTANCE;
    }}
