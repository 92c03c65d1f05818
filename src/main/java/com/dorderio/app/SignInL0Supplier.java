package com.dorderio.app;

import yb.ViewProvider;

/**
 * Returns the result of closeSignInActivities each time invoke is called.
 */
public final class SignInL0Supplier implements ViewProvider {
    public SignInL0Supplier() {}

    @Override
    public final Object invoke() {
        return SignIn.DefaultImpls.closeSignInActivities();
    }

    public SignInL0Supplier(int i) {}
}
