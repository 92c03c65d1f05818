/*
 * Casts its argument to DialogInterface and forwards it to LogoOptions.showTryAiLogo, returning
 * that method's result as a Function1.
 */
package com.dorderio.app.fragments.create;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ShowTryAiLogoFunction implements Function1 {
    public ShowTryAiLogoFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return LogoOptions.showTryAiLogo((DialogInterface) obj);
    }

    public ShowTryAiLogoFunction(int i) {}
}
