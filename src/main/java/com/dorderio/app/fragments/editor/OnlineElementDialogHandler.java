/*
 * One-argument Kotlin function that casts its argument to DialogInterface and returns
 * OnlineElementPicker.onLicenseDismissed for that dialog.
 */
package com.dorderio.app.fragments.editor;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class OnlineElementDialogHandler implements Function1 {
    public OnlineElementDialogHandler() {}

    @Override
    public final Object invoke(Object obj) {
        return OnlineElementPicker.onLicenseDismissed((DialogInterface) obj);
    }

    public OnlineElementDialogHandler(int i) {}
}
