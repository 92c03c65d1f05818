/*
 * Stateless callback that casts its argument to DialogInterface and returns
 * Iab.DefaultImpls.ignoreDialogCloseDefault for it; a non-dialog argument throws
 * ClassCastException.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class IabD1DialogHandler implements Function1 {
    public IabD1DialogHandler() {
    }

    public IabD1DialogHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return Iab.DefaultImpls.ignoreDialogCloseDefault((DialogInterface) obj);
    }}
