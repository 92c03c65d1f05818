/*
 * Adapts GoogleAuthentication.onContinueWithEmailClick to a Function1 that takes a
 * DialogInterface, so it can be handed to code expecting a Kotlin lambda. The handler's result
 * passes through.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class ContinueWithEmailClickFunction implements Function1 {
    public ContinueWithEmailClickFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return GoogleAuthentication.onContinueWithEmailClick((DialogInterface) arg);
    }

    public ContinueWithEmailClickFunction(int i) {
    }
}
