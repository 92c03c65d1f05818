/*
 * Casts its argument to ApiResponse, hands it to SignIn.DefaultImpls.onTransferDetailsResponse,
 * and always returns Boolean.TRUE whatever that call does.
 */
package com.dorderio.app;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class SignInC0Function implements Function1 {
    public SignInC0Function() {}

    @Override
    public final Object invoke(Object result) {
        SignIn.DefaultImpls.onTransferDetailsResponse((ApiResponse) result);
        return Boolean.TRUE;
    }

    public SignInC0Function(int i) {}
}
