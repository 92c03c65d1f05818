/*
 * Stateless callback that casts its argument to DialogInterface and returns
 * UtilsKt.handleDialogClick for it; non-dialog arguments throw ClassCastException.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class UtilsH1DialogHandler implements Function1 {
    public UtilsH1DialogHandler() {
    }

    public UtilsH1DialogHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return UtilsKt.handleDialogClick((DialogInterface) obj);
    }}
