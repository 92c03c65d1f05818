/*
 * Kotlin one-argument function that casts its input to DialogInterface and returns
 * VideoOptions.DialogCallbacks.j's result; any other argument type throws ClassCastException at
 * the cast.
 */
package com.dorderio.app.widget;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class VideoOptionsDialogHandler implements Function1 {
    public VideoOptionsDialogHandler() {
    }

    public /* synthetic */ VideoOptionsDialogHandler(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        DialogInterface dialog = (DialogInterface) obj;
        return VideoOptions.DialogCallbacks.j(dialog);
    }
}
