/*
 * Kotlin function that casts its argument to an AlertBuilder and returns
 * UtilsKt$updateUserDetails$7$2$2$1.onEmailSentDialog's result for that builder.
 */
package com.dorderio.app.utilities;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class UserDetailsFirstCallback implements Function1 {
    public UserDetailsFirstCallback() {
    }

    public UserDetailsFirstCallback(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return UtilsKt$updateUserDetails$7$2$2$1.onEmailSentDialog((AlertBuilder) arg);
    }
}
