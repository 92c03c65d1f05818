/*
 * Stateless callback that casts its argument to DialogInterface and returns whatever
 * UtilsKt.handleDialogDismiss returns for it; the int constructor stores nothing.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class DialogDismissUtilsA0Handler implements Function1 {
    public DialogDismissUtilsA0Handler() {
    }

    public DialogDismissUtilsA0Handler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return UtilsKt.handleDialogDismiss((DialogInterface) obj);
    }}
