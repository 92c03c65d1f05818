/*
 * Kotlin function that treats its argument as an OkHttp Request.Builder and returns what
 * Authenticator.DefaultImpls.configureRequest produces for that builder.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function1;

import okhttp3.Request;

public final class AuthenticatorHFunction implements Function1 {
    public AuthenticatorHFunction() {
    }

    public AuthenticatorHFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return Authenticator.DefaultImpls.configureRequest((Request.Builder) arg);
    }
}
