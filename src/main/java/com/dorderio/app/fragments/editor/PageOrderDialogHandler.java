/*
 * One-argument Kotlin function that casts its argument to DialogInterface and returns
 * PageOrder.onDialogClosed for it.
 */
package com.dorderio.app.fragments.editor;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class PageOrderDialogHandler implements Function1 {
    public PageOrderDialogHandler() {}

    @Override
    public final Object invoke(Object obj) {
        return PageOrder.onDialogClosed((DialogInterface) obj);
    }

    public PageOrderDialogHandler(int i) {}
}
