/*
 * Casts its argument to DialogInterface and forwards it to LogoOptions.showTryAiLogoCancel,
 * returning that method's result as a Kotlin Function1.
 */
package com.dorderio.app.fragments.create;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ShowTryAiLogoCancelFunction implements Function1 {
    public ShowTryAiLogoCancelFunction() {}

    @Override
    public final Object invoke(Object obj) {
        return LogoOptions.showTryAiLogoCancel((DialogInterface) obj);
    }

    public ShowTryAiLogoCancelFunction(int i) {}
}
