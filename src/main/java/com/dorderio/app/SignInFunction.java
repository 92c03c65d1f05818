/*
 * One-argument function that casts its input to AlertBuilder and returns
 * SignIn.DefaultImpls.buildErrorDialog's result for that builder.
 */
package com.dorderio.app;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class SignInFunction implements Function1 {
    public SignInFunction() {
    }

    public SignInFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return SignIn.DefaultImpls.buildErrorDialog((AlertBuilder) obj);
    }
}
