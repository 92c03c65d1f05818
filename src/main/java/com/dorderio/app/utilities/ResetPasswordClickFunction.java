/*
 * Adapts GoogleAuthentication.onResetPasswordClick to Function1 so it can be used as a dialog
 * callback. The argument is cast to DialogInterface first.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ResetPasswordClickFunction implements Function1 {
    public ResetPasswordClickFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return GoogleAuthentication.onResetPasswordClick((DialogInterface) arg);
    }

    public ResetPasswordClickFunction(int i) {
    }
}
