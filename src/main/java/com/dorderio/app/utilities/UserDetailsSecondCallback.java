/*
 * Kotlin function that casts its argument to an AlertBuilder and returns
 * UtilsKt$updateUserDetails$8.showErrorDialog's result for that builder.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class UserDetailsSecondCallback implements Function1 {
    public UserDetailsSecondCallback() {
    }

    public UserDetailsSecondCallback(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return UtilsKt$updateUserDetails$8.showErrorDialog((AlertBuilder) arg);
    }
}
