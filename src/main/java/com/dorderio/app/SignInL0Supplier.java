/*
 * Zero-argument function that returns SignIn.DefaultImpls.closeSignInActivities() each time; the
 * int constructor ignores its value.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function0;

public final class SignInL0Supplier implements Function0 {
    public SignInL0Supplier() {}

    @Override
    public final Object invoke() {
        return SignIn.DefaultImpls.closeSignInActivities();
    }

    public SignInL0Supplier(int i) {}
}
