/*
 * Applies LoginActivity$resetPassword$1.configureErrorDialogBuilder to the AlertBuilder passed as
 * the only argument and returns that call's result to the caller.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class ResetPasswordErrorFunction implements Function1 {
    public ResetPasswordErrorFunction() {
    }

    public ResetPasswordErrorFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object it) {
        return LoginActivity$resetPassword$1.configureErrorDialogBuilder((AlertBuilder) it);
    }
}
