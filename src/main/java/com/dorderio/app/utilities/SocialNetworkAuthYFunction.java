/*
 * Kotlin function that casts its argument to a DialogInterface and returns
 * SocialNetworkAuthenticator.DefaultImpls.ignoreDialogDismiss's result for that dialog.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class SocialNetworkAuthYFunction implements Function1 {
    public SocialNetworkAuthYFunction() {
    }

    public SocialNetworkAuthYFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        return SocialNetworkAuthenticator.DefaultImpls.ignoreDialogDismiss((DialogInterface) arg);
    }
}
