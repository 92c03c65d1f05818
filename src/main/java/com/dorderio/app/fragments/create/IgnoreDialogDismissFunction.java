/*
 * Casts its one argument to DialogInterface and forwards it to
 * OnlinePhotoPicker.ignoreDialogDismiss, returning that method's result as a Kotlin Function1.
 */
package com.dorderio.app.fragments.create;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class IgnoreDialogDismissFunction implements Function1 {
    public IgnoreDialogDismissFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return OnlinePhotoPicker.ignoreDialogDismiss((DialogInterface) obj);
    }

    public IgnoreDialogDismissFunction(int i) {}
}
