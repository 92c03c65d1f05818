/*
 * Adapts BrandKitField.handleDialog to a Kotlin one-argument function taking a DialogInterface;
 * any other argument type fails the cast with ClassCastException.
 */
package com.dorderio.app.model;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class BrandKitEDialogMapper implements Function1 {
    public BrandKitEDialogMapper() {}

    @Override
    public final Object invoke(Object dialog) {
        return BrandKitField.handleDialog((DialogInterface) dialog);
    }

    public BrandKitEDialogMapper(int i) {}
}
