/*
 * Casts its argument to DialogInterface and returns the result of SignIn.DefaultImpls.ignoreDialog
 * for it; other types throw ClassCastException.
 */
package com.dorderio.app;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SignInS1Function implements Function1 {
    public SignInS1Function() {}

    @Override
    public final Object invoke(Object dialog) {
        return SignIn.DefaultImpls.ignoreDialog((DialogInterface) dialog);
    }

    public SignInS1Function(int i) {}
}
