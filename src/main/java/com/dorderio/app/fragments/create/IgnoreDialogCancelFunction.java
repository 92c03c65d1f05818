/*
 * Casts its argument to DialogInterface and forwards it to LogoOptions.ignoreDialogCancel, letting
 * that static handler be passed as a Kotlin Function1.
 */
package com.dorderio.app.fragments.create;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class IgnoreDialogCancelFunction implements Function1 {
    public IgnoreDialogCancelFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return LogoOptions.ignoreDialogCancel((DialogInterface) obj);
    }

    public IgnoreDialogCancelFunction(int i) {}
}
