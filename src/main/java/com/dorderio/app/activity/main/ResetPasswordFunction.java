/*
 * Applies LoginActivity$resetPassword$1.configureSuccessDialog to the AlertBuilder given as the
 * single argument and returns that call's result unchanged.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class ResetPasswordFunction implements Function1 {
    public ResetPasswordFunction() {
    }

    public ResetPasswordFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object it) {
        return LoginActivity$resetPassword$1.configureSuccessDialog((AlertBuilder) it);
    }
}
