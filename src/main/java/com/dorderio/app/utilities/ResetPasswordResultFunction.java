/*
 * Casts its argument to AlertBuilder and passes it to UtilsKt$resetPassword$1.alertSetup,
 * returning the result so the setup can be supplied as a Function1.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class ResetPasswordResultFunction implements Function1 {
    public ResetPasswordResultFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return UtilsKt$resetPassword$1.alertSetup((AlertBuilder) arg);
    }

    public ResetPasswordResultFunction(int i) {
    }
}
